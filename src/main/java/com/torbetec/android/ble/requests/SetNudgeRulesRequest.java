package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

public class SetNudgeRulesRequest extends Request {
	/**
	 * Each rule is serialized as 10 bytes in field order. timeoutSeconds takes two bytes,
	 * little-endian.
	 */
	public static class NudgeRule {
		public int kind;
		public int mode; 
		public int duration;
		public int delay;
		public int repeatCount;
		public int flags;
		public int timeoutSeconds;
		public int hourFilter;
		public int intensity;

		public NudgeRule() {}

		// Only timeoutSeconds is taken from the arguments; the rest get fixed values.
		public NudgeRule(int kind, int mode, int duration, int delay, int repeatCount,
				int flags, int timeoutSeconds, int hourFilter, int intensity) {
			this.kind = 194;
			this.mode = 0xFE;
			this.duration = 9;
			this.delay = 0;
			this.repeatCount = 0x11;
			this.flags = 0;
			this.timeoutSeconds = timeoutSeconds;
			this.hourFilter = 0;
			this.intensity = 5;
		}
	}
	private NudgeRule[] rules;
	
	public SetNudgeRulesRequest(NudgeRule[] rules) {		
		this.rules = rules;
	}

	@Override
	protected final OutgoingMessage createMessage() {
		byte[] buffer = null;
		// No rules still sends a 2-byte header of count 0.
		if (rules == null || rules.length == 0) {
			buffer = new byte[2];
			ByteUtils.putByte(0, buffer, 0);
			ByteUtils.putByte(0, buffer, 1);
		} else {
			// For example, 3 rules give 3 * 10 + 2 = 32 bytes. The count is one byte, so more than
			// 255 rules wraps.
			buffer = new byte[(rules.length * 10) + 2];
			ByteUtils.putByte(rules.length, buffer, 0);
			ByteUtils.putByte(0, buffer, 1);
			
			int pos = 2;
			for (NudgeRule rule : rules) {
				ByteUtils.putByte(rule.kind, buffer, pos++);
				ByteUtils.putByte(rule.mode, buffer, pos++);
				ByteUtils.putByte(rule.duration, buffer, pos++);
				ByteUtils.putByte(rule.delay, buffer, pos++);
				ByteUtils.putByte(rule.repeatCount, buffer, pos++);
				ByteUtils.putByte(rule.flags, buffer, pos++);
				// The short fills two bytes, so pos advances twice here.
				ByteUtils.putShortLittleEndian(rule.timeoutSeconds, buffer, pos++);
				pos++;
				ByteUtils.putByte(rule.hourFilter, buffer, pos++);
				ByteUtils.putByte(rule.intensity, buffer, pos++);									
			}
		}
		return new OutgoingMessage(MessageCommands.SET_NUDGE_RULES, buffer);
	}
}

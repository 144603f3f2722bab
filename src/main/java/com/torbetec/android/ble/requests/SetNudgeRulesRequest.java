/*
 * Serialises an array of NudgeRule into a SET_NUDGE_RULES payload: a count byte and a zero byte,
 * then ten bytes per rule in field order, with timeoutSeconds taking two. The array is read when
 * createMessage runs, not at construction.
 */
package com.torbetec.android.ble.requests;

import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.ble.message.OutgoingMessage;
import com.torbetec.android.ble.util.ByteUtils;

public class SetNudgeRulesRequest extends Request {
	/**
	 * Plain holder of int fields; each is written as one byte except timeoutSeconds, which takes
	 * two, and the no-argument constructor leaves all of them at 0.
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

		// All fields are taken from the arguments.
		public NudgeRule(int kind, int mode, int duration, int delay, int repeatCount,
				int flags, int timeoutSeconds, int hourFilter, int intensity) {
			this.kind = kind;
			this.mode = mode;
			this.duration = duration;
			this.delay = delay;
			this.repeatCount = repeatCount;
			this.flags = flags;
			this.timeoutSeconds = timeoutSeconds;
			this.hourFilter = hourFilter;
			this.intensity = intensity;
		}
	}
	private NudgeRule[] rules;
	
	public SetNudgeRulesRequest(NudgeRule[] rules) {		
		this.rules = rules;
	}

	@Override
	protected final OutgoingMessage createMessage() {
		byte[] buffer = null;
		// Null and empty arrays both give the two-byte payload 00 00.
		if (rules == null || rules.length == 0) {
			buffer = new byte[2];
			ByteUtils.putByte(0, buffer, 0);
			ByteUtils.putByte(0, buffer, 1);
		} else {
			// Two rules give 2 + 2 × 10 = 22 bytes.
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
				ByteUtils.putShortLittleEndian(rule.timeoutSeconds, buffer, pos++);
				// The postfix increment in the call above moves pos by one; this second step skips
				// the short's other byte.
				pos++;
				ByteUtils.putByte(rule.hourFilter, buffer, pos++);
				ByteUtils.putByte(rule.intensity, buffer, pos++);									
			}
		}
		return new OutgoingMessage(MessageCommands.SET_NUDGE_RULES, buffer);
	}
}

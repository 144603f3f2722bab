/*
 * Splits outbound BGMessage data into counter-stamped packets, writes them to the indicate
 * characteristic and keeps them in a pending list for replay. Each packet is one header byte, a
 * 7-bit counter with the high bit set on a message's last packet, followed by up to 19 data bytes.
 * Control packets from the peer set remoteFlow, the counter it expects next, and inTransit is
 * recomputed from it. sendMessage refuses any message needing more packets than the free window of
 * 64 minus inTransit. A resend control packet rewinds nextCounter and replays pending packets from
 * the requested counter onward.
 */
package com.torbetec.android.ble.message.transport;

import com.torbetec.android.ble.gatt.Global;
import com.torbetec.android.ble.gatt.IGattClient;
import com.torbetec.android.ble.message.BGMessage;
import com.torbetec.android.ble.message.MessageCommands;
import com.torbetec.android.core.Log;

import java.util.LinkedList;

public class MessageSender {
    /**
     * Sent packets, oldest first; flow packets trim it from the front to 128 entries, and resend
     * requests search it from the back.
     */
    private final LinkedList<DataPacket> pending = new LinkedList<DataPacket>();
    /**
     * Counter stamped on the next packet, kept in 0..127 by the modulo in sendPacket.
     */
    private int nextCounter = 0;
    /**
     * Packets sent but not yet covered by the peer's last reported flow counter.
     */
    private int inTransit = 0;
    private int remoteFlow = 0;
    private static int sequence = 0;

    /**
     * Counters restart at 0 and every replayable packet is dropped.
     */
    public final void reset() {
        this.nextCounter = 0;
        this.remoteFlow = 0;
        this.inTransit = 0;
        this.pending.clear();
    }

    public final void handleControlPacket(ControlPacket controlPacket) {
        new StringBuilder("Control Packet received: ").append(controlPacket.getTypeName());
        if(controlPacket.getType() == 0) {
            // Resend Request
            Log.info("MessageSender", "BLE:24:Control - Resend- controlData: " + controlPacket.getValue());
            SerialStats.INSTANCE.resendRequestsReceivedCt++;
            this.remoteFlow = controlPacket.getValue();
            // Distance from the peer's expected counter to ours, modulo 128. Example: nextCounter
            // 5 and remoteFlow 120 give (5 + 128 - 120) % 128 = 13 packets in flight.
            this.inTransit = (this.nextCounter + 128 - this.remoteFlow) % 128;
            new StringBuilder("SENDER-- flow(resend) received, reset packets in transit: ").append(this.inTransit);
            new StringBuilder("SENDER-- resend received, packets in transit: ").append(this.inTransit);
            // resendPackets sets inTransit again before it replays anything.
            this.resendPackets(controlPacket.getValue());
        } else if(controlPacket.getType() == 1) {
            // Flow Control ACK
            Log.info("MessageSender", "BLE:25:" + controlPacket.getValue() + ":Control - FLOW");
            String flowInfo = String.format("flow packet received, current flow: %d new flow %d current queue space %d", new Object[]{Integer.valueOf(this.remoteFlow), Byte.valueOf(controlPacket.getValue()), Integer.valueOf(this.queueSpace())});
            // Get The Remotes Next Expected Sequence
            this.remoteFlow = controlPacket.getValue();
            this.inTransit = (this.nextCounter + 128 - this.remoteFlow) % 128;
            new StringBuilder("SENDER-- flow received, reset packets in transit: ").append(this.inTransit);
            String formatted = String.format("new queue space %d", new Object[]{Integer.valueOf(this.queueSpace())});
            // Keeps only the newest 128 packets, as many as a 7-bit counter can tell apart.
            // Example: 130 pending entries lose the 2 oldest.
            for(int diff = this.pending.size() - 128; diff > 0; --diff) {
                this.pending.pop();
            }
        } else {
            String formatted = String.format("flow packet received, type not handled: %d", new Object[]{Byte.valueOf(controlPacket.getValue())});
        }
    }

    public final boolean sendMessage(BGMessage message) {
        boolean sent = false;
        if(message == null) {
            Log.error("MessageSender", "sendMessage received a null message to send!!!");
        } else {
            Log.info("MessageSender", "Packets in Transit: " + this.inTransit);
            // A message is queued whole or not at all, at 19 data bytes per packet.
            int packetsNeeded = message.packetCount(19);
            // Example: inTransit 60 leaves space 4, so a 5-packet message is rejected and false is
            // returned.
            if(this.queueSpace() < packetsNeeded) {
                String formatted = String.format("sendMessage not sending new message queue space: %d message.getPacketCount %d", new Object[]{Integer.valueOf(this.queueSpace()), Integer.valueOf(packetsNeeded)});
            } else {
                this.queueMessagePackets(message, 0);
                sent = true;
            }
        }

        return sent;
    }

    /**
     * nextCounter is rewound first so replayed packets go out under their stored counters.
     */
    private void resendPackets(byte seq) {
        this.nextCounter = seq;
        int ndx = this.pending.size() - 1;
        boolean found = false;

        int resendPackets;
        // Scans newest first, so if a counter appears more than once after wrapping, the most
        // recent packet with it is chosen.
        for(; ndx >= 0; --ndx) {
            DataPacket candidate = this.pending.get(ndx);
            // Masks off the last-packet bit to compare the bare counter.
            byte s = (byte)(candidate.data[0] & 127);
            if(s == seq) {
                found = true;
                break;
            }
        }

        if(!found) {
            Log.error("MessageSender", String.format("RESEND-- packets starting with [%d] requested but not found", new Object[]{Byte.valueOf(seq)}));
        } else {
            resendPackets = this.pending.size() - ndx;
            // Example: 200 in transit plus 60 to resend reaches 256, and the link is disconnected
            // instead of replayed.
            if(this.inTransit + resendPackets >= 256) {
                String warning = String.format("packets in OS queue %d + resend packets %d is greater then: %d disconnecting", new Object[]{Integer.valueOf(this.inTransit), Integer.valueOf(resendPackets), Integer.valueOf(256)});
                Global.INSTANCE.gatt.disconnect();
            } else {
                String summary = String.format("resendMessagePackets starting with [%d] resending : %d packets ", new Object[]{Byte.valueOf(seq), Integer.valueOf(this.pending.size() - ndx)});
                // Replay Packets
                this.inTransit = 0;
                while(ndx < this.pending.size()) {
                    DataPacket packet = this.pending.get(ndx);
                    byte counter = (byte)(packet.data[0] & 127);
                    String formatted = String.format("RESEND-- packet to resend message ID: %d has counter: %d Internal packet Counter is %d", new Object[]{Integer.valueOf(packet.messageId), Byte.valueOf(counter), Integer.valueOf(this.nextCounter)});
                    Log.info("MessageSender", "BLE:22:" + counter + ":Resend Packet");
                    // If stored counters are not consecutive, nextCounter is synced to the
                    // packet's own counter so the increment in sendPacket stays aligned.
                    if(counter != this.nextCounter) {
                        Log.error("MessageSender", "RESEND-- packet counter out of sync, resetting");
                        this.nextCounter = counter;
                    }

                    this.sendPacket(packet.data);
                    SerialStats.INSTANCE.resentPktCt++;
                    ++ndx;
                }
            }
        }

    }

    /**
     * Each packet is added to pending before it is written, so a resend request for it can already
     * find it.
     */
    private int queueMessagePackets(BGMessage message, int sequence) {
        int packetsQueued = 0;
        int packetsNeeded = message.packetCount(19);

        for(int queued = 0; queued < packetsNeeded; ++queued) {
            DataPacket packet = this.nextPacketData(message, queued);
            String formatted = String.format("SEND-- sending packet for message id: %d command: %s internal packet counter: %d", new Object[]{Integer.valueOf(packet.messageId), MessageCommands.describe(message.getCommand()), Integer.valueOf(this.nextCounter)});
            Log.info("MessageSender", "BLE:21:" + this.nextCounter + ":" + this.inTransit + ":Send Packet:Packets in transit " + this.inTransit);
            this.pending.add(packet);
            this.sendPacket(packet.data);
            ++packetsQueued;
        }

        // Counts first transmissions only; replays are counted in resentPktCt.
        SerialStats.INSTANCE.sentPktCt += packetsQueued;
        return packetsQueued;
    }

    private DataPacket nextPacketData(BGMessage message, int packetIndex) {
        byte[] data = null;
        // The counter is read here but advanced only by sendPacket, so the two calls must
        // alternate for each packet.
        int counter = this.nextCounter;
        int packetCount = message.packetCount(19);
        byte[] bgData = message.getData();
        if(message != null && bgData.length > 0 && packetIndex >= 0 && packetIndex < packetCount) {
            boolean last = packetIndex == packetCount - 1;
            int dataSize = 19;
            // Only the last packet may be short. Example: 45 bytes give packets of 19, 19 and 7;
            // 38 bytes give two full packets, since 38 % 19 is 0.
            if(last && bgData.length % 19 > 0) {
                dataSize = bgData.length % 19;
            }

            // If this range check or the index check above fails, data stays null.
            if(packetIndex * 19 + dataSize <= bgData.length) {
                // Build Data Packet
                data = new byte[dataSize + 1];
                if(last) {
                    // high bit of the header marks the last packet
                    counter |= 0x80;
                }

                // Example: counter 5 on a last packet gives header 0x85.
                data[0] = (byte)counter;
                System.arraycopy(bgData, packetIndex * 19, data, 1, dataSize);
            }
        }

        DataPacket packet = new DataPacket(message.messageId, data);
        return packet;
    }

    private void sendPacket(byte[] data) {
        // increment counter
        this.nextCounter = (this.nextCounter + 1) % 128;
        // Send The Packet Over Indicate
        ++this.inTransit;
        // The counter and in-flight count have already moved even if this write fails. On a false
        // return it waits 500 ms on the calling thread and retries once, ignoring the retry's
        // result and any exception.
        if(!Global.INSTANCE.gatt.writeToService(IGattClient.serviceUuid, IGattClient.indicateCharacteristicUuid, data)) {
            try {
                Thread.sleep(500L);
                Global.INSTANCE.gatt.writeToService(IGattClient.serviceUuid, IGattClient.indicateCharacteristicUuid, data);
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Window of 64 packets. Example: inTransit 10 leaves 54, and anything above 64 gives 0.
     */
    private int queueSpace() {
        return this.inTransit > 64?0:64 - this.inTransit;
    }
}

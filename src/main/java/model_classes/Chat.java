/*
 * Chat message record holding the text, creation time and sender and receiver ids, read through
 * getters; the sender name is stored but has no getter.
 */
package model_classes;

public class Chat {
    private String sender;
    private String message;
    private long created_time;
    private int sender_id;
    private int receiver_id;


    private Chat() {
    }

    public Chat(String message, String sender, long created_time,int sender_id,int receiver_id) {
        this.message = message;
        this.sender = sender;
        this.created_time = created_time;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
    }

    /**
     * Leaves sender null; use the five-argument constructor when a sender name is known.
     */
    public Chat(String message, long created_time,int sender_id,int receiver_id) {
        this.message = message;
        this.created_time = created_time;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
    }

    public String getMessage() {
        return message;
    }

    public long getCreated_time() {
        return created_time;
    }

    public int getSender_id() {
        return sender_id;
    }

    public int getReceiver_id() {
        return receiver_id;
    }
}

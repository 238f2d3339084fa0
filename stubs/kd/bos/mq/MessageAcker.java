// Stand-in for the host platform's MQ acknowledgement: the consumer confirms a message by id.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}

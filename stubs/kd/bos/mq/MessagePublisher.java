// Stand-in for the host platform's MQ publisher: sends a message to the queue it was created for.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);
}

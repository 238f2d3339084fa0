/*
 * Checks that CtMqCommonPublisher.publishMessage sends to the kd.bos.svc.mq.ctmqcommon queue,
 * where a message of type "1" reaches CtCpMonitorTaskConsumer and is acked. Acks are counted
 * before and after each publish. A null body is acked without reaching the consumer, and type "99"
 * is neither handled nor acked.
 */
package kd.bos.svc.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ctcompare.monitor.mq.CtCpMonitorTaskConsumer;
import kd.bos.mq.MQFactory;

class CtMqCommonPublisherTest {

    /**
     * Counts the acked message ids for "bos" and the queue name; the tests compare differences
     * rather than absolute counts.
     */
    private static int acked() {
        return MQFactory.get().getAckedMessageIds("bos", "kd.bos.svc.mq.ctmqcommon").size();
    }

    @Test
    void messageReachesHandlerOfItsTypeAndIsAcked() {
        int before = acked();
        CtMqCommonPublisher.publishMessage(new CtMqCommonArgs("1", Map.of("taskId", "t-3601")));
        List<CtMqCommonArgs> got = CtCpMonitorTaskConsumer.RECEIVED;
        // The last message received must carry the data that was published.
        assertEquals("t-3601", got.get(got.size() - 1).getData().get("taskId"));
        assertEquals(before + 1, acked());
    }

    @Test
    void nullBodyIsAckedButAMessageThatFailsIsNot() {
        int before = acked();
        int handled = CtCpMonitorTaskConsumer.RECEIVED.size();
        CtMqCommonPublisher.publishMessage(null);
        CtMqCommonPublisher.publishMessage(new CtMqCommonArgs("99", Map.of()));
        assertEquals(before + 1, acked());
        assertEquals(handled, CtCpMonitorTaskConsumer.RECEIVED.size());
    }
}

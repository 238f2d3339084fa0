// Stand-in for the host platform's MQ: in-memory queues per region and queue name. The consumer
// bound to a queue is named in the settings file mqconsumers.properties (main resources) as
// "region/queue = consumer class". A published message is copied (serialized, as it would cross
// processes), queued and delivered to that consumer; acknowledged message ids are recorded.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private final Properties bindings = new Properties();
    private final Map<String, Queue> queues = new ConcurrentHashMap<>();

    private MQFactory() {
        try (InputStream in = MQFactory.class.getResourceAsStream("/mqconsumers.properties")) {
            if (in != null) {
                bindings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queueName) {
        Queue queue = queues.computeIfAbsent(region + "/" + queueName, Queue::new);
        return queue::publish;
    }

    /** The ids of the messages the consumer of a queue has acknowledged, in order. */
    public List<String> getAckedMessageIds(String region, String queueName) {
        Queue queue = queues.get(region + "/" + queueName);
        return queue == null ? List.of() : new ArrayList<>(queue.acked);
    }

    private class Queue {
        private final String key;
        private final ConcurrentLinkedQueue<Object[]> pending = new ConcurrentLinkedQueue<>();
        private final List<String> acked = Collections.synchronizedList(new ArrayList<>());
        private MessageConsumer consumer;

        Queue(String key) {
            this.key = key;
        }

        void publish(Object message) {
            pending.add(new Object[]{UUID.randomUUID().toString(), copy(message)});
            // Delivery runs on the publishing thread before publish returns, so the consumer has
            // already run when the caller goes on; a real broker delivers asynchronously.
            deliver();
        }

        private synchronized void deliver() {
            if (consumer == null) {
                String className = bindings.getProperty(key);
                if (className == null) {
                    return;
                }
                try {
                    consumer = (MessageConsumer) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("consumer of " + key + " cannot be created: " + className, e);
                }
            }
            Object[] message;
            while ((message = pending.poll()) != null) {
                // Resend is always false, and an unacknowledged message is never delivered again,
                // unlike a broker that redelivers it.
                consumer.onMessage(message[1], (String) message[0], false, acked::add);
            }
        }
    }

    private static Object copy(Object message) {
        // A message that is not Serializable reaches the consumer as the same object, which no
        // queue crossing processes can do.
        if (!(message instanceof Serializable)) {
            return message;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("message cannot be sent: " + message, e);
        }
    }
}

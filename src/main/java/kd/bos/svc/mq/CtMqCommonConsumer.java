/*
 * Consumes common comparison messages from MQ. Each body is cast to CtMqCommonArgs and handed to
 * the service that CtMqServiceFactory selects from the message type. A message is acknowledged
 * once handled, and a null body at once.
 */
package kd.bos.svc.mq;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class CtMqCommonConsumer implements MessageConsumer {

    private Log logger = LogFactory.getLog(CtMqCommonConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        try {
            logger.info("接收到消息：message:"+ body + " resend:" + resend);
            if (body == null) {
                logger.warn("报告消息体为空，退出消费。body："+ body);
                acker.ack(messageId);
                return;
            }
            logger.info("开始消费执行统计数据任务.......");
            CtMqCommonArgs message = (CtMqCommonArgs)body;
            //根据消息类型获取对应的消费服务
            ICtMqService mqService = CtMqServiceFactory.getCtMqService(message);
            mqService.consumer(message);
            acker.ack(messageId);
        } catch (Exception e) {
            // A failed cast, lookup or consumer call leaves the message unacknowledged, so the
            // broker delivers it again.
            logger.error(e);
            return;
        }
    }
}

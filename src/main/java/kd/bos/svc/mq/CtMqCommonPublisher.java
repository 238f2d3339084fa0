/*
 * Publishes CtMqCommonArgs messages to the "kd.bos.svc.mq.ctmqcommon" queue in the "bos" region,
 * through one shared publisher created when the class loads.
 */
package kd.bos.svc.mq;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class CtMqCommonPublisher {
	private static final Log log = LogFactory.getLog(CtMqCommonPublisher.class);


	//创建比对任务消息发布者
	private  static MessagePublisher ctCpTaskMessagePublisher = MQFactory.get().createSimplePublisher("bos",
			"kd.bos.svc.mq.ctmqcommon");;

	public static void publishMessage(CtMqCommonArgs message){
		// The JSON string is built only for the log line; the publisher receives the message
		// object itself.
		String msgStr = SerializationUtils.toJsonString(message);
		log.info("发送 ctSaveMessage 到 MQ 消息内容如下："+msgStr);
		ctCpTaskMessagePublisher.publish(message);
	}
}

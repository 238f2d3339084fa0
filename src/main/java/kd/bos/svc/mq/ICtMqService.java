/*
 * Handler contract that CtMqCommonConsumer calls once per received message.
 */
package kd.bos.svc.mq;

public interface ICtMqService {

    void consumer(CtMqCommonArgs ctMqCommonArgs);
}

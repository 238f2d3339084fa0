package kd.bos.ctcompare.monitor.mq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.svc.mq.CtMqCommonArgs;
import kd.bos.svc.mq.ICtMqService;

/** The caller's handler for message type "1", as CtMqServiceEnum names it; records what it gets. */
public class CtCpMonitorTaskConsumer implements ICtMqService {
    public static final List<CtMqCommonArgs> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public void consumer(CtMqCommonArgs args) {
        RECEIVED.add(args);
    }
}

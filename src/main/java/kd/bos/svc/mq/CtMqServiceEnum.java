/*
 * Maps a message type code to the fully qualified class name of the ICtMqService that handles it,
 * so CtMqServiceFactory can create handlers by name.
 */
package kd.bos.svc.mq;

public enum  CtMqServiceEnum {
     CT_MQ_MONITORTASK("1","kd.bos.ctcompare.monitor.mq.CtCpMonitorTaskConsumer")
    ,CT_MQ_MONITORSUMMARY("2","kd.bos.ctcompare.monitor.mq.CtCpMonitorSummaryConsumer")
    ,CT_MQ_RETRY("3","kd.bos.ctcompare.retry.mq.CtCpReTryConsumer");
    private String type;
    private String serviceImplName;

    CtMqServiceEnum(String type, String serviceImplName) {
        this.type = type;
        this.serviceImplName = serviceImplName;
    }

    public  String getServiceImplName(){
        return serviceImplName;
    }

    public String getType() {
        return type;
    }

    /**
     * Searches all constants in order. An unknown or null type returns null instead of throwing.
     */
    public  static CtMqServiceEnum getEnumByType(String type){
        for (CtMqServiceEnum ctMqServiceEnum : CtMqServiceEnum.values()) {
            if(ctMqServiceEnum.getType().equals(type)){
                return ctMqServiceEnum;
            }
        }
        return null;
    }
}

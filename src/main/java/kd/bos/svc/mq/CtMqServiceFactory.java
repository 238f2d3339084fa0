/*
 * Resolves a message's handler from its type code and creates a new instance by class name through
 * TypesContainer on every call. An unrecognized type yields null.
 */
package kd.bos.svc.mq;

import kd.bos.dataentity.TypesContainer;

public class CtMqServiceFactory {

    public static ICtMqService getCtMqService(CtMqCommonArgs ctMqCommonArgs){
        CtMqServiceEnum ctMqServiceEnum = CtMqServiceEnum.getEnumByType(ctMqCommonArgs.getType());
        if(ctMqServiceEnum == null ){
            return null;
        }
        return TypesContainer.createInstance(ctMqServiceEnum.getServiceImplName());
    }
}

/*
 * Result of one task, passed from model to presenter: funcode names the task, errorCode and
 * respMsg carry a failure, and mask starts empty and carries the gateway's fields.
 */
package com.bramelio.plugin.core.task.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务执行结果消息：errorCode 为空时 mask 持有网关返回的订单字段
 */
public class TaskMessage {

    public enum FUNCODE {
        QUERY_SK001_RESULT
    }

    public FUNCODE funcode;
    public String errorCode;
    public String respMsg;
    public Map<String, Object> mask = new HashMap<String, Object>();

    @Override
    public String toString() {
        return "TaskMessage{funcode=" + funcode + ", errorCode=" + errorCode + ", respMsg=" + respMsg + ", mask=" + mask + "}";
    }
}

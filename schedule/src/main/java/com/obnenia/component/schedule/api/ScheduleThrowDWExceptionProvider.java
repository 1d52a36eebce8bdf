package com.obnenia.component.schedule.api;

/**
 * 需要Schedule抛出业务异常时，需要实现此接口；<br>
 * 实现的bean以scheduleThrowDWExceptionProvider为名注册。
 */
public interface ScheduleThrowDWExceptionProvider {

    /**
     * Throws the caller's exception for an error code.
     *
     * @param code 错误代码
     * @param args 错误信息参数
     * @throws Exception 对应错误代码的异常
     */
    void exec(String code, Object[] args) throws Exception;
}

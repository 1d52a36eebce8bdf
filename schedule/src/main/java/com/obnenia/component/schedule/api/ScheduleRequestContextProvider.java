package com.obnenia.component.schedule.api;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * 需要Schedule管理Request Context时，需要实现此接口；<br>
 * 在使用时通过ScheduleRequestContextProvider.BEAN_NAME来引入provider的实例。<br>
 *
 */
public interface ScheduleRequestContextProvider {

    /**
     * Spring bean name of the provider. DWScheduleDBService looks the provider up by this name, so
     * the implementing bean must be registered under exactly this value. If it is registered under
     * any other name, the lookup in getHotScheduleInfos fails.
     */
    String BEAN_NAME = "scheduleRequestContextProvider";

    /**
     * 设置当前请求上下文的profile<br>
     * 在刚创建执行schedule的线程时调用
     *
     * @param mapModel profile
     */
    void setProfile(Map<String, Object> mapModel);

    /**
     * 压入当前调用上下文的时间耗用<br>
     * 在每个ProcessCommand执行动作完成后，添加当前绩效指标调用耗时
     *
     * @param startTime 开始时间
     */
    void pushDuration(long startTime);

    /**
     * 复制Serializable的ReqeustContext为ByteArrayOutputStream
     *
     * @return 返回包含序列化ReqeustContext的ByteArrayOutputStream
     * @throws Exception 异常信息
     */
    ByteArrayOutputStream cloneRequestContextAsByteArrayOutputStream() throws Exception;

    /**
     * 获取非序列化RequestContext信息
     *
     * @return 返回数据Map
     */
    Map<String, Object> getRequestContextNonSerializableData();

    /**
     * 恢复RequestContext信息
     *
     * @param byteArrayOutputStream 序列化数据
     * @param cacheMap              非序列化数据
     * @throws Exception 异常信息
     */
    void restoreRequestContext(ByteArrayOutputStream byteArrayOutputStream, Map<String, Object> cacheMap) throws Exception;

    /**
     * 获取RequestBody
     *
     * @return 返回请求体
     */
    String getRequestBody();

    /**
     * 获取当前ReqeustContext的nonce token
     *
     * @return 返回nonce token
     */
    String getToken();

    /**
     * 获取请求中的租户ID
     *
     * @return 租户ID
     */
    String getTenantId();

    /**
     * 获取当前请求线程的Profile
     *
     * @return 返回Profile
     */
    Map<String, Object> getProfile();

    void removeServiceChainContext();

    void setServiceChainContextNull();

    void addInnerToken(Map<String,String> schedules, Map<String,Object> profile);
}

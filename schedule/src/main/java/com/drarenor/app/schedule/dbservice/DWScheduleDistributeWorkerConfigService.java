/*
 * Hands out one unclaimed distributed-schedule worker configuration per call and records the
 * claim. getWorkerConfig checks the configured workers against the shared online-worker map from
 * DistributedScheduleUtils. It marks the first free one in that map and in Redis with an expiry,
 * then returns it. workersProperties must be supplied through setWorkersProperties beforehand;
 * otherwise an empty worker object comes back.
 */
package com.drarenor.app.schedule.dbservice;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.DWDistributedScheduleProperties;
import com.drarenor.app.schedule.DWDistributedScheduleWorkersProperties;
import com.drarenor.app.schedule.quartz.DWQuartz;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * schedule 分布式 worker配置 db service
 */
public class DWScheduleDistributeWorkerConfigService {

    @Autowired
    @Qualifier("dw-distributed-schedule-properties")
    DWDistributedScheduleProperties distributedScheduleProperties;

    private static DWScheduleDistributeWorkerConfigService instance = null;
    /**
     * If this is null or its worker list is empty, getWorkerConfig returns a blank worker instead
     * of claiming one.
     */
    private DWDistributedScheduleWorkersProperties workersProperties;

    public static DWScheduleDistributeWorkerConfigService getInstance(){
        if(instance == null && SpringContextUtils.containsBean("DWScheduleDistributeWorkerConfigService")){
            instance = SpringContextUtils.getBean("DWScheduleDistributeWorkerConfigService");
        }
        return instance;
    }

    public static void setInstance(DWScheduleDistributeWorkerConfigService ins) {
        instance = ins;
    }

    /**
     * Synchronized so that two calls on this instance cannot both see the same worker as free and
     * claim it twice.
     */
    public synchronized Object getWorkerConfig() {
        //返回有效的配置worker，只返回一个
        DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties workerProperties =
                new DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties();
        if (null == this.workersProperties ||
                CollectionUtils.isEmpty(this.workersProperties.getWorker())) {
            return workerProperties;
        }

        // Needs a request bound to the current thread, since the claimed worker's address is taken
        // from the request's local address.
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = sra.getRequest();
        String ip = request.getLocalAddr();

        Map<String, String> onlineWorkers = DistributedScheduleUtils.onlineWorkers;

        Optional<DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties> optional = this.workersProperties.getWorker()
                .stream().filter(item -> !onlineWorkers.keySet().contains("DWQuartz::worker::" + item.getWorkName())).findFirst();
        if (optional.isPresent()) {
            workerProperties = optional.get();
            //redis value值拼接, eg: workName::ip:port
            String redisKey = "DWQuartz::worker::" + workerProperties.getWorkName();
            ScheduleConfigProvider scheduleConfigProvider = SpringContextUtils.getBean("scheduleConfigProvider");
            long time = scheduleConfigProvider.getDistributedScheduleWorkerTimeout("30");
            // E.g. work name w1 with server port 8081 gives key DWQuartz::worker::w1 and value
            // w1::<local address>:8081.
            String redisValue = workerProperties.getWorkName() + "::" + ip + ":" +
                    distributedScheduleProperties.getDistributedScheduleWorkerServerPort();
            onlineWorkers.put(redisKey, redisValue);

            //redis 保存worker被占用的key，设置超时时间，避免宕机时产生幽灵key
            DWQuartz.redisTemplate.opsForValue().set(redisKey, redisValue, time, TimeUnit.SECONDS);
        }

        return workerProperties;
    }

    public DWDistributedScheduleWorkersProperties getWorkersProperties() {
        return workersProperties;
    }

    public void setWorkersProperties(DWDistributedScheduleWorkersProperties workersProperties) {
        this.workersProperties = workersProperties;
    }
}

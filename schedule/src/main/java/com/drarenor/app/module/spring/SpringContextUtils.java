/*
 * Stores the context that Spring passes to this bean in a static field. After that, static code
 * can check for and fetch beans by name.
 */
package com.drarenor.app.module.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the application context for the static getInstance lookups.
 */
public class SpringContextUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        SpringContextUtils.applicationContext = context;
    }

    public static boolean containsBean(String name) {
        // Returns false before the context has been set, instead of failing.
        return applicationContext != null && applicationContext.containsBean(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) {
        // Unlike containsBean, this uses the context without a null check, so it needs
        // setApplicationContext to have run. The cast is unchecked, so a wrong T fails where the
        // caller assigns the result.
        return (T) applicationContext.getBean(name);
    }
}

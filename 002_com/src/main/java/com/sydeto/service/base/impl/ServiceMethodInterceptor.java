/*
 * Checks permission for an intercepted method before letting it run. Service subclasses supply
 * their own security context, and classes marked for checked access use the injected one. Any
 * other target is rejected.
 */
package com.sydeto.service.base.impl;

import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccessClass;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.util.InjectorUtil;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ServiceMethodInterceptor implements MethodInterceptor
{
    @Override
    public Object invoke(MethodInvocation method) throws Throwable {
        Object thiz = method.getThis();
        if (thiz instanceof AbstractService) {
            ISecurityContext context = ((AbstractService) thiz).getContext();
            checkPermission(context,method.getMethod());
        } else {
            if (thiz.getClass().isAnnotationPresent(CheckedAccessClass.class)){
                ISecurityContext ctx = InjectorUtil.getInstance(ISecurityContext.class);
                checkPermission(ctx,method.getMethod());
            } else {
                throw new IllegalStateApiException("Can't check permission for "+method.getMethod());
            }
        }

        // Reached only after the permission check returned without throwing.
        return method.proceed();
    }

    protected void checkPermission(ISecurityContext context, Method method) {
        // Reference comparison: only the shared default context takes the static default check;
        // every other context must be a BaseSecurityContext or the cast fails.
        if (context==ISecurityContext.DEFAULT) {
            BaseSecurityContext.checkDefaultSecurityPermission(method);
        } else {
            ((BaseSecurityContext)context).checkPermission(method);
        }
    }
}

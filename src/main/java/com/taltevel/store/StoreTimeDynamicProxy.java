/*
 * invoke forwards each interface call to the wrapped object by reflection, measures its elapsed
 * time with elapsedRealtime, and logs under tag "per" the class name, method name, first argument
 * and milliseconds taken. wrap builds such a proxy for any object.
 */
package com.taltevel.store;

import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Logs how long each call on the wrapped store takes.
 */
public class StoreTimeDynamicProxy implements InvocationHandler {
    private Object subject;
    private String simpleName;

    public StoreTimeDynamicProxy(Object subject) {
        this.subject = subject;
        this.simpleName = subject.getClass().getSimpleName()+".";
    }

    @Override
    public Object invoke(Object object, Method method, Object[] args) throws Throwable {
        long st = SystemClock.elapsedRealtime();
        Object result;
        try {
            result = method.invoke(subject, args);
        } catch (InvocationTargetException e) {
            // Callers see what the wrapped store threw, not the reflection wrapper.
            throw e.getTargetException();
        }
        long cost = SystemClock.elapsedRealtime() - st;
        // A call with no arguments logs an empty string in the argument slot.
        Log.d("per", simpleName+method.getName()+" "+((args != null && args.length > 0 )?args[0]:"")+" cost "+cost);
        return result;
    }

    public static Object wrap(Object obj) {
        InvocationHandler handler = new StoreTimeDynamicProxy(obj);
        // getInterfaces lists only interfaces the object's class declares itself, so the proxy can
        // be cast only to those or their supertypes.
        return Proxy.newProxyInstance(handler.getClass().getClassLoader(), obj.getClass().getInterfaces(), handler);
    }
}

/*
 * Static access point that fetches the shared FileLock instance from the injector.
 */
package com.sydeto.files.impl;

import com.sydeto.util.InjectorUtil;

public abstract class FileLockFactory {
    private FileLockFactory(){};
    
    public static FileLock get(){
        return InjectorUtil.getInstance(FileLock.class);
    }
}

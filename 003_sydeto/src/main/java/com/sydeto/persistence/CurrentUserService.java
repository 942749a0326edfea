package com.sydeto.persistence;

/**
 * The name of the user the current thread works for, e.g. to stamp who changed an entity. The
 * implementation is set once the security layer is up; before that the user is null.
 */
public final class CurrentUserService {

    public interface ICurrentUserService {
        String getCurrentUser();
    }

    private static volatile ICurrentUserService impl;

    private CurrentUserService() {
    }

    public static void setImpl(ICurrentUserService service) {
        impl = service;
    }

    public static String getCurrentUser() {
        ICurrentUserService service = impl;
        return service == null ? null : service.getCurrentUser();
    }

    /**
     * The user name cut to maxLength characters, to fit a column of that size.
     */
    public static String getCurrentUser(int maxLength) {
        String user = getCurrentUser();
        return user == null || user.length() <= maxLength ? user : user.substring(0, maxLength);
    }
}

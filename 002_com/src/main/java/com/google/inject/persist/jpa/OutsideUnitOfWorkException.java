/*
 * Unchecked exception raised when an EntityManager is requested while no unit of work is active.
 */
package com.google.inject.persist.jpa;

public class OutsideUnitOfWorkException extends RuntimeException{
    
    public OutsideUnitOfWorkException() {
        super("Requested EntityManager outside work unit. Try calling "
                        + "UnitOfWork.begin() first or using @Transactional annotation");
    }
    
}

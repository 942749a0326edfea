/*
 * An ApiException that carries the ConstraintViolationException of a failed bean validation and
 * turns its violations into readable text.
 */
package com.sydeto.service.core.exception;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

/**
 * Bean validation failed; the cause holds the violations.
 */
public class ValidationApiException extends ApiException {

    private static final long serialVersionUID = -1675310947226425460L;

    public ValidationApiException(ConstraintViolationException cause) {
        super(cause.getMessage(), cause);
    }

    @Override
    public synchronized ConstraintViolationException getCause() {
        // The cast holds because the only constructor passes a ConstraintViolationException as the
        // cause.
        return (ConstraintViolationException) super.getCause();
    }

    /**
     * The interpolated messages of all violations, one per line.
     */
    public String getInterpolatedMessage() {
        // Two violations give their two messages joined by a single newline, with no trailing one.
        return getCause().getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage)
                .collect(Collectors.joining("\n"));
    }
}

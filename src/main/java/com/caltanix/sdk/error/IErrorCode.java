package com.caltanix.sdk.error;

/**
 * Interface for error code enums from all modules.
 * Each module defines its own enum implementing this interface.
 */
public interface IErrorCode {
    
    /**
     * Get the unique error code as an integer.
     * 
     * @return 9-digit error code
     */
    int getCode();
    
    /**
     * Get the error message string.
     * 
     * @return error message
     */
    String getMessage();
}

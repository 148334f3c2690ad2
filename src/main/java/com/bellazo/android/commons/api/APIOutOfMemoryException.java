/*
 * Subclass of APIException that passes its message format and cause unchanged to the parent
 * constructor.
 */
package com.bellazo.android.commons.api;

import com.bellazo.api.service.exception.APIException;

public class APIOutOfMemoryException extends APIException
{
    private static final long serialVersionUID = -8388086612086377098L;

    public APIOutOfMemoryException( String mesgFormat, Throwable cause )
    {
        super( mesgFormat, cause );
    }
}

// Stand-in for the video player SDK (a native renderer that can't run here): only what LiveActivity uses.
package com.amazonaws.ivs.player;

public class PlayerException extends Exception
{
    private final ErrorType errorType;

    public PlayerException(ErrorType errorType)
    {
        super(errorType.name());
        this.errorType = errorType;
    }

    public ErrorType getErrorType()
    {
        return errorType;
    }
}

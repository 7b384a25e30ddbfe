/*
 * Base for processors turning an ActionRequest into an XmlResponse; subclasses implement process.
 */
package com.drarono.rpc.mqrequest;

public abstract class RequestProcessor
{
    /**
     * Private and never reassigned here, so this stays 1.
     */
    private int version = 1;

    public int getVersion()
    {
        return version;
    }

    public abstract XmlResponse process(ActionRequest request);
}

package org.apache.http.client.methods.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A PartSource represents the data source of a multipart part.
 */
public interface PartSource {

    /**
     * Gets the length of the source.
     * 
     * @return the length
     */
    public abstract long getLength();

    /**
     * Gets the name of the source.
     * 
     * @return the name
     */
    public abstract String getFileName();

    /**
     * Gets a new {@code InputStream} for the source.
     * 
     * @return a new {@code InputStream}
     * @throws java.io.IOException
     */
    public abstract InputStream createInputStream() throws IOException;

}

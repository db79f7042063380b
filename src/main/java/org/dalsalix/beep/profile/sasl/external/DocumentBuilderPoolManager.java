package org.dalsalix.beep.profile.sasl.external;

import java.util.ArrayDeque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A pool of DOM document builders from one factory, shared by all users in
 * the process. A builder taken with {@link #getDocumentBuilder()} is used by
 * one thread only and is given back with
 * {@link #releaseDocumentBuilder(DocumentBuilder)} once the parse is done.
 * This class is thread-safe.
 */
public class DocumentBuilderPoolManager {

    private static final DocumentBuilderPoolManager INSTANCE =
        new DocumentBuilderPoolManager();

    /** Guarded by this object's lock. */
    private final ArrayDeque<DocumentBuilder> idle = new ArrayDeque<DocumentBuilder>();

    /** Guarded by this object's lock, because a factory is not thread-safe. */
    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    private DocumentBuilderPoolManager() {
    }

    /**
     * Returns the shared pool.
     *
     * @return the one instance of this class
     */
    public static DocumentBuilderPoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes an idle builder from the pool, or makes a new one when none is
     * idle.
     *
     * @return a document builder for the caller's use only
     * @throws ParserConfigurationException if no builder can be made
     */
    public synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilder builder = idle.poll();
        return (builder != null) ? builder : factory.newDocumentBuilder();
    }

    /**
     * Resets a builder and gives it back to the pool. The builder must not
     * be used by the caller afterwards.
     *
     * @param builder a builder taken from {@link #getDocumentBuilder()}
     */
    public synchronized void releaseDocumentBuilder(DocumentBuilder builder) {
        builder.reset();
        idle.push(builder);
    }
}

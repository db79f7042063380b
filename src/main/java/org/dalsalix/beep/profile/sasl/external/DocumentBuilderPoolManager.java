package org.dalsalix.beep.profile.sasl.external;

import java.util.ArrayDeque;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A small pool of DOM document builders, shared by all users in the process.
 * A builder taken with {@link #getDocumentBuilder()} is used by one thread
 * only and should be given back with
 * {@link #releaseDocumentBuilder(DocumentBuilder)} once the parse is done.
 * <p>
 * The builders refuse documents with a DOCTYPE declaration, so no DTD and
 * no external entity is ever read. This class is thread-safe.
 */
public class DocumentBuilderPoolManager {

    /**
     * The most builders kept idle; builders released beyond this are
     * dropped.
     */
    private static final int MAX_IDLE = 4;

    private static final String FEATURE_DISALLOW_DOCTYPE =
        "http://apache.org/xml/features/disallow-doctype-decl";

    private static final DocumentBuilderPoolManager INSTANCE =
        new DocumentBuilderPoolManager();

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Guarded by this object's lock.
     */
    private final ArrayDeque<DocumentBuilder> idle = new ArrayDeque<DocumentBuilder>();

    /**
     * Created on first use. Guarded by this object's lock, because a
     * DocumentBuilderFactory is not thread-safe.
     */
    private DocumentBuilderFactory factory;

    /**
     * Fatal errors are thrown as by default; warnings and recoverable
     * errors are only logged instead of being printed to standard error.
     */
    private final ErrorHandler errorHandler = new ErrorHandler() {
        public void warning(SAXParseException e) {
            log.debug("XML parse warning: " + e.getMessage());
        }

        public void error(SAXParseException e) {
            log.debug("XML parse error: " + e.getMessage());
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    };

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
     * @throws ParserConfigurationException if no builder with the required
     *         safety settings can be made
     */
    public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilder builder;
        synchronized (this) {
            builder = idle.poll();
            if (builder == null) {
                builder = getFactory().newDocumentBuilder();
            }
        }
        // reset() drops the handler, so it is set on every loan.
        builder.setErrorHandler(errorHandler);
        return builder;
    }

    /**
     * Resets a builder and gives it back to the pool. The builder must not
     * be used by the caller afterwards. A null builder is ignored.
     *
     * @param builder a builder taken from {@link #getDocumentBuilder()}
     */
    public void releaseDocumentBuilder(DocumentBuilder builder) {
        if (builder == null)
            return;
        try {
            builder.reset();
        } catch (UnsupportedOperationException e) {
            // This builder cannot be cleaned for the next user, so it is dropped.
            log.debug("Dropping a document builder that cannot be reset");
            return;
        }
        synchronized (this) {
            if (idle.size() < MAX_IDLE)
                idle.push(builder);
        }
    }

    // Caller holds this object's lock.
    private DocumentBuilderFactory getFactory() throws ParserConfigurationException {
        if (factory == null) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(FEATURE_DISALLOW_DOCTYPE, true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            f.setNamespaceAware(false);
            f.setValidating(false);
            factory = f;
        }
        return factory;
    }
}

package com.dortelix.sdk.dlna;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Holds static XML, header and logging helpers. As a LogEntryFormatter, each instance reuses one
 * buffer per record, so one instance must not format records on several threads at once.
 */
public final class XmlUtils implements LogEntryFormatter {
    private StringBuffer buffer = new StringBuffer(256);
    private String separator = "-";
    
	/**
     * Returns the logger for the given class.
     * @param clazz the class for which to return a logger
     * @return {Logger}
     * @throws IllegalArgumentException if the class is null
     */
    public static Logger getLogger(Class<?> clazz) {
        if ( clazz == null ) {
            throw new IllegalArgumentException("The clazz must not be null.");
        }
        
        // Logging is configured lazily on the first call that finds no handlers. initLogging
        // rechecks under its lock so concurrent callers configure only once.
        LoggerFactory.init();

        // Initialize logging here, if it has not been initialized yet.
        if (Logger.getHandlerCount() <= 0) {
            initLogging();
        }
        
        return LoggerFactory.getLogger(clazz.getName());
    }
    
    /**
     * Get the root cause in a chained exception.
     * @param throwable the root exception to be unraveled
     * @return Throwable the root cause exception
     * @throws IllegalArgumentException if the argument is null
     */
    public static Throwable getRootCause(Throwable throwable) throws IllegalArgumentException {

        // ensure that the argument is not null
        if (throwable == null) {
            throw new IllegalArgumentException("Cannot unwrap null throwable");
        }

        Throwable root = throwable;
        Throwable next = null;

        // keep going back until we reach the last throwable
        while (root != null) {
            // Walks the cause chain to its last link. A throwable without a cause is returned as
            // is.
            next = root.getCause();
            if (next != null) {
                throwable = next;
            }
            root = next;
        }
        return throwable;
    }
        
    /**
     * Configures logging if it has not been configured yet.
     */
    private static synchronized void initLogging() {
        LoggerFactory.init();
        if(Logger.getHandlerCount()<=0){
        	LogManager.configureLogger(ZappoTVController2.initialized);
        }
    }
    
    // unboxes a Byte array
    public static byte[] toPrimitive(Byte[] array) {
    	final byte[] results = new byte[array.length];
    	for(int i=0; i<array.length; i++) {
    		// Every element must be non-null; unboxing a null throws NullPointerException.
    		results[i] = array[i];
    	}
    	
    	return results;
    }
    
    @Override
    public final String formatRecord(String threadname, String name, long timemillis, LogLevel level, Object message, Throwable t) {
        // clear the reused buffer
        if (buffer.length() > 0) {
            // The buffer is shared between calls, so it must be emptied first or the previous
            // record would prefix this one.
            buffer.delete(0, buffer.length());
        }
        
        if (threadname!=null){
        	buffer.append(threadname).append(' ');
        }
        // The time is always written, while null parts are skipped. For example, thread "worker",
        // time 1234, WARN and message "x" give "worker 1234:[WARN]-x".
        buffer.append(timemillis).append(':');
        if (level!=null) {
        	buffer.append('[').append(level).append(']');
        }
        
        if (message!=null){
        	buffer.append(separator).append(message);
        }
        if (t!=null){
        	buffer.append(separator).append(t);
        }
        return buffer.toString();
    }
    
    public static Byte[] toBoxed(byte[] array) {
    	final Byte[] results = new Byte[array.length];
    	for(int i=0; i<array.length; i++) {
    		results[i] = array[i];
    	}
    	
    	return results;
    }
    
    public static void addHeaders(HttpMessage httpMsg, HeaderMap headers) {
        // Each value of a multi-valued header becomes its own header line, in list order;
        // addHeader never replaces earlier values.
        for (Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
            	httpMsg.addHeader(header.getKey(), value);
            }
        }
    }
    
    public static HeaderMap getHeaders(HttpMessage httpMsg) {
    	HeaderMap headers = new HeaderMap();
        for (Header header : httpMsg.getAllHeaders()) {
            headers.add(header.getName(), header.getValue());
        }
        return headers;
    }

	/**
	 * The property is trimmed and lowercased before comparison, so value must be lowercase to
	 * match. A missing or unreadable property gives false.
	 */
	public static boolean propertyStartsWith(String name, String value) {
        boolean matches = false;
        try {
            String text = System.getProperty(name);

            if (text != null) {
                text = text.trim().toLowerCase();
                if (text.startsWith(value)) {
                    matches = true;
                }
            }
        } catch (Throwable e) {
            // property could not be read, keep false
        }
        return matches;
    }
	
	//------------------------------------------------------------------------
    // XML
    //------------------------------------------------------------------------

    public static String toXmlString(Document doc) throws Exception {
    	// Always emits this UTF-8 standalone declaration, whatever the document's own declaration
    	// says.
    	String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
    	Element root = doc.getDocumentElement();
    	Set<String> referenced = new HashSet<String>();
    	
    	xmlString += nodeToXml(root, referenced, doc.getDocumentElement().getNamespaceURI());
    	
    	return xmlString;
    }

    private static String nodeToXml(Node node, final Set<String> alreadyReferenced, String prevNamespace) throws Exception {
    	StringBuilder xmlString = new StringBuilder();

    	// handle null case
    	if (node == null) {
    		return "";
    	}
    	
    	// handle Element/Tag nodes by printing tag name followed by all
    	// attributes and their values then let the child nodes be processed
    	// later. Essentially empty nodes can be printed as <name/>, etc
    	if (node instanceof Element) {
    		Element element = (Element) node;
    		xmlString.append("<").append(element.getNodeName());

    		Map<String, String> referencedHere = new HashMap<String, String>();
    		// referencedHere collects prefixes first declared on this element. They are removed
    		// from alreadyReferenced after the children, so sibling subtrees declare them again.
    		if ((element.getPrefix() != null) && !alreadyReferenced.contains(element.getPrefix())) {
    			referencedHere.put(element.getPrefix(), element.getNamespaceURI());
    		}

    		// Add attributes as name="value", values escaped as text is below.
    		// Remember prefixes of prefixed attributes that are not declared yet.
    		if (element.hasAttributes()) {
    			NamedNodeMap attributeMap = element.getAttributes();
    			for (int i = 0; i < attributeMap.getLength(); i++) {
    				Node attribute = attributeMap.item(i);
    				// Existing xmlns attributes are dropped because declarations are regenerated
    				// below.
    				if (!attribute.getNodeName().startsWith("xmlns")) {
	    				if ((attribute.getPrefix() != null) && !alreadyReferenced.contains(attribute.getPrefix())) {
	    					referencedHere.put(attribute.getPrefix(), attribute.getNamespaceURI());
	    				}
	    				xmlString.append(" ").append(attribute.getNodeName())
	    	    		.append("=\"").append(attribute.getNodeValue().replaceAll("&", "&amp;").replaceAll("<", "&lt;")
	    	    				.replaceAll(">", "&gt;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;")).append("\"");
    				}
    			}
    		}

    		// declare the default namespace unless a prefix or the parent already covers it
    		if ((prevNamespace != null)) {
    			// For the root, the parent is the Document, whose namespace is null, so a
    			// namespaced root always gets xmlns unless a prefix declared here maps to that
    			// URI.
    			if (!referencedHere.containsValue(prevNamespace)
    					&& !prevNamespace.equals(element.getParentNode().getNamespaceURI())) {
    				xmlString.append(" xmlns").append("=\"")
    				.append(prevNamespace).append("\"");
    			}
    		}

    		// declare the prefixes first used on this element
    		for (Entry<String, String> entry : referencedHere.entrySet()) {
    			xmlString.append(" xmlns:").append(entry.getKey()).append("=\"")
    			.append(entry.getValue()).append("\"");
    			alreadyReferenced.add(entry.getKey());
    		}

    		// close ending tag definition (<name attribute="value")
    		// if there are no child nodes, just close
    		// if there are children, print child node followed by closing tag
    		boolean hasOnlyAttributes = true;
    		NodeList list = element.getChildNodes();
    		for (int i = 0; i < list.getLength(); i++) {
    			// DOM child lists never contain attribute nodes, so this stays true only for an
    			// element with no children, which is then written as <name/>.
    			if (list.item(i).getNodeType() != Node.ATTRIBUTE_NODE) {
    				hasOnlyAttributes = false;
    				break;
    			}
    		}

    		if (hasOnlyAttributes) {
    			xmlString.append("/>");
    		} else {
    			xmlString.append(">");

    			for (int i = 0; i < list.getLength(); i++) {
    				xmlString.append(nodeToXml(list.item(i), alreadyReferenced, list.item(i).getNamespaceURI()));
    			}

    			xmlString.append("</");
    			xmlString.append(element.getNodeName());
    			xmlString.append(">");
    		}
    		
    		for (String key : referencedHere.keySet()) {
    			alreadyReferenced.remove(key);
    		}
    	}
    	// handle all other node types in this else case
    	// this is where we encode entities in our xml value
    	else {
    		if (node.getNodeValue() != null) {            	
    			// "&" must be escaped first, or the entities added afterwards would be escaped
    			// again; "a<b" becomes "a&lt;b".
    			xmlString.append(node.getNodeValue()
    	    			.replaceAll("&", "&amp;")
    	    			.replaceAll("<", "&lt;")
    	    			.replaceAll(">", "&gt;")
    	    			.replaceAll("'", "&apos;")
    	    			.replaceAll("\"", "&quot;"));
    		}
    	}
    	
    	return xmlString.toString();
    }
    
    public static Document parseXml(String xml) throws XmlParseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External entities are turned off where the parser supports it, and parsers that
            // reject these features still parse. Every failure surfaces as XmlParseException.
            factory.setValidating(false);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    public static Element appendEnumElement(Document doc, Element parent, Enum key) {
        // The enum's toString() becomes the tag name, so it must be a valid XML name.
        Element element = doc.createElement(key.toString());
        parent.appendChild(element);
        return element;
    }
    
    public static Element appendEnumValue(Document doc, Element parent, Enum key, Object value) {
        return appendOptionalElement(doc, parent, key.toString(), value, null);
    }
    
    public static Element appendOptionalElement(Document doc, Element parent, String name, Object value, String namespace) {
        // Returns the parent, not a new child, when value is null, and nothing is appended.
        return value != null ? createElement(doc, parent, name, value, namespace) : parent;
    }
    
    public static Element appendElement(Document doc, Element parent, String name, Object value) {
        return createElement(doc, parent, name, value, null);
    }
    
    private static Element createElement(Document doc, Element parent, String name, Object value, String namespace) {
        // A null namespace creates a non-namespaced element; a null value leaves it empty.
        Element element = namespace != null ? doc.createElementNS(namespace, name) : doc.createElement(name);
        if (value != null) {
            Text text = doc.createTextNode(value.toString());
            element.appendChild(text);
        }
        parent.appendChild(element);
        return element;
    }
    
    /**
     * Concatenates only the direct text children. Text inside nested elements and CDATA sections
     * is not included.
     */
    public static String getTextContent(Node node) {
    	StringBuffer str = new StringBuffer();
    	NodeList nodeList = node.getChildNodes();
    	
    	for(int i=0; i<nodeList.getLength(); i++) {
    		Node currentNode = nodeList.item(i);
    		
    		if (currentNode.getNodeType() == Node.TEXT_NODE) {
    			str.append(currentNode.getNodeValue());
    		}
    	}
    	
    	return str.toString();
    }
}

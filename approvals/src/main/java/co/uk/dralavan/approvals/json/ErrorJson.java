/*
 * Wraps a single message in an object that JAXB writes as a root element with one message field.
 * The constructor stores the text as given, null included.
 */
package co.uk.dralavan.approvals.json;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * REST error body carrying one message.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorJson {

    @XmlElement(name = "message")
    public String message;

    public ErrorJson(String message) {
        this.message = message;
    }
}

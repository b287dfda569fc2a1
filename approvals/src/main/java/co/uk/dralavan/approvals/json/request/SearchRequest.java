/*
 * Holds three optional string filters bound by JAXB to public fields. The getters return them
 * unchanged, so callers must handle null for each.
 */
package co.uk.dralavan.approvals.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Search filters. Each one may be left null.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchRequest {

    @XmlElement(name = "userKey")
    public String userKey;

    /**
     * Kept as free text; nothing here limits it to known status values.
     */
    @XmlElement(name = "status")
    public String status;

    @XmlElement(name = "space")
    public String space;

    public String getUserKey() {
        return userKey;
    }

    public String getStatus() {
        return status;
    }

    public String getSpace() {
        return space;
    }
}

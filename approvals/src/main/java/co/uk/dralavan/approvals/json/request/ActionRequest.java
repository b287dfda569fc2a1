/*
 * Carries what a client sends when acting on an approval. JAXB binds it straight onto the public
 * fields, and the getters return those fields unchanged.
 */
package co.uk.dralavan.approvals.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Request body for a member's action on a page or macro approval. The action is "approved" or
 * "rejected".
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionRequest {

    @XmlElement(name = "type")
    public String type;

    /**
     * This is a primitive long, so a body without pageId reads as 0, and an absent id cannot be
     * told apart from an explicit 0.
     */
    @XmlElement(name = "pageId")
    public long pageId;

    /**
     * Also primitive, so a missing version reads as 0.
     */
    @XmlElement(name = "version")
    public int version;

    @XmlElement(name = "uuid")
    public String uuid;

    @XmlElement(name = "action")
    public String action;

    @XmlElement(name = "comment")
    public String comment;

    public String getType() {
        return type;
    }

    public long getPageId() {
        return pageId;
    }

    public int getVersion() {
        return version;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAction() {
        return action;
    }

    public String getComment() {
        return comment;
    }
}

package co.uk.dralavan.approvals.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Request body naming one page or macro approval. The page id is boxed, so a missing one reads
 * as null.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessRequest {

    @XmlElement(name = "type")
    public String type;

    @XmlElement(name = "pageId")
    public Long pageId;

    @XmlElement(name = "version")
    public int version;

    @XmlElement(name = "uuid")
    public String uuid;

    @XmlElement(name = "macroId")
    public String macroId;

    public String getType() {
        return type;
    }

    public Long getPageId() {
        return pageId;
    }

    public int getVersion() {
        return version;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMacroId() {
        return macroId;
    }
}

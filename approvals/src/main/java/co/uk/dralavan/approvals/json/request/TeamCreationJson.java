/*
 * Carries a team's id, name, description and member user keys between client and server through
 * JAXB field binding, and the class is Serializable. The binder creates instances through the
 * no-argument constructor.
 */
package co.uk.dralavan.approvals.json.request;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A team of a space with its member user keys. A null id asks for a new team.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TeamCreationJson implements Serializable {

    @XmlElement(name = "id")
    public Integer id;

    @XmlElement(name = "name")
    public String name;

    @XmlElement(name = "description")
    public String description;

    /**
     * Starts as an empty list, so a body without members yields an empty list, not null. The
     * four-argument constructor can still set null.
     */
    @XmlElement(name = "members")
    public List<String> members = new ArrayList<>();

    public TeamCreationJson() {
    }

    /**
     * The members list is stored as passed, not copied, so later changes by the caller show
     * through getMembers.
     */
    public TeamCreationJson(Integer id, String name, String description, List<String> members) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.members = members;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getMembers() {
        return members;
    }
}

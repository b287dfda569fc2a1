/*
 * Moves page approvals kept by the "pageapproval" macro and its page content properties into
 * Active Objects Approval and ApprovalMember rows. migrateFromServiceRocket walks every page of a
 * macro-usage search, and migratePages turns each hit into a page id and handles the older
 * versions first and the current version last. processPage parses each version's body as XML and
 * picks one matching macro. processMacro then builds an ApprovalJson from the macro's parameters
 * and the page properties: members, quorum, status and expiry. createPageApprovalEntity marks
 * earlier approvals superseded and inserts the approval with its members in one transaction, while
 * errors are logged per result so the run continues.
 */
package co.uk.dralavan.approvals.service.migration;

import co.uk.dralavan.approvals.ao.Approval;
import co.uk.dralavan.approvals.ao.ApprovalMember;
import co.uk.dralavan.approvals.helper.GroupHelper;
import co.uk.dralavan.approvals.json.ApprovalJson;
import co.uk.dralavan.approvals.json.ApprovalMemberJson;
import co.uk.dralavan.approvals.service.ApprovalService;
import co.uk.dralavan.approvals.utils.ApprovalMigrationUtils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Named("approvalMigrationService")
public class ApprovalMigrationService {

    /**
     * Receives the Approval and ApprovalMember rows and supplies the transaction that groups each
     * approval with its members.
     */
    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final PageManager pageManager;

    /**
     * Source of the macro's stored data, kept as string properties on the page: quorum, approval
     * state, approver lists, dates, comments and user lists.
     */
    @ComponentImport
    private final ContentPropertyManager  contentPropertyManager;

    /**
     * Runs the macro-usage search and each follow-on page of its results.
     */
    @ComponentImport
    private final SearchManager searchManager;

    /**
     * Used here only to mark a page's existing approvals as superseded before each insert.
     */
    private final ApprovalService approvalService;

    @ComponentImport
    private final UserAccessor userAccessor;

    /**
     * Supplies space-level users and expiry when the macro, or the space, relies on space
     * settings.
     */
    private final SpaceMacroMigrationService spaceMacroMigrationService;

    /**
     * Expands approval group names into users, asking for at most the member cap from each group.
     */
    private final GroupHelper groupHelper;
    /**
     * Removes previously migrated approvals and members for a page when the caller asks for old
     * data to be deleted.
     */
    private final ApprovalAndApprovalMemberService approvalAndApprovalMemberService;

    private static final Logger logger = LoggerFactory.getLogger(ApprovalMigrationService.class);
    /**
     * Matched both in the search query and against each macro element's ac:name attribute when a
     * body is parsed.
     */
    private static final String macroName = "pageapproval";

    @Inject
    public ApprovalMigrationService(ActiveObjects activeObjects, ApprovalAndApprovalMemberService approvalAndApprovalMemberService,
                                    ApprovalService approvalService,
                                    ContentPropertyManager contentPropertyManager, GroupHelper groupHelper,
                                    PageManager pageManager, SearchManager searchManager,
                                    SpaceMacroMigrationService spaceMacroMigrationService,
                                    UserAccessor userAccessor) {
        this.activeObjects  = activeObjects;
        this.approvalAndApprovalMemberService = approvalAndApprovalMemberService;
        this.approvalService = approvalService;
        this.contentPropertyManager = contentPropertyManager;
        this.groupHelper = groupHelper;
        this.pageManager = pageManager;
        this.searchManager = searchManager;
        this.spaceMacroMigrationService = spaceMacroMigrationService;
        this.userAccessor = userAccessor;
    }

    /**
     * Returns the number of approvals handed to the store. currentUser becomes the creator for
     * pages with no last modifier. Without deleteOldApprovals, running this again inserts a second
     * set of rows for the same pages, because inserts never check for existing data.
     */
    public int migrateFromServiceRocket(ConfluenceUser currentUser, boolean deleteOldApprovals) {
        logger.info("Starting Service Rocket Migration");

        int total = 0;
        try {
            // searching for content with the macro.
            SearchQuery query = new MacroUsageQuery(macroName);
            ISearch iSearch = new ContentSearchFactory().getContentSearch(query);
            // This first search only feeds the log line; the loop below runs the same first search
            // again for its results.
            logger.info("Detected {} pages for migration", searchManager.search(iSearch).getUnfilteredResultsCount());
            SearchResults searchResults;
            // Results come back in pages; getNextPageSearch returns the search for the next page,
            // or null after the last, which ends the loop.
            while (iSearch != null) {
                searchResults = searchManager.search(iSearch);
                total += migratePages(searchResults,currentUser, deleteOldApprovals);
                iSearch = searchResults.getNextPageSearch();
            }
        } catch (InvalidSearchException e) {
            logger.error("An error occurred while migrating pages from Service Rocket. Invalid Search", e );
        }
        logger.info("Completed Service Rocket Migration. {} approvals were migrated", total);
        return total;
    }

    /**
     * Counts every ApprovalJson passed to createPageApprovalEntity. Insert errors are logged
     * inside that method, so they do not lower the count.
     */
    private int migratePages(SearchResults searchResults, ConfluenceUser currentUser, boolean deleteOldApprovals) {
        int total = 0;
        for (SearchResult searchResult : searchResults.getAll()) {
            try {
                // The id is the text after "Page-" in the result's handle, so a handle ending in
                // "Page-12345" gives 12345; a handle without that marker throws and only this
                // result is skipped.
                long pageId = Long.parseLong(searchResult.getField("handle").split("Page-")[1]);
                Page page = pageManager.getPage(pageId);
                // Old rows are deleted before the page null check, so they are removed even when
                // the page itself no longer loads.
                if(deleteOldApprovals){
                    //Delete old migrated data with the same Page Id
                    approvalAndApprovalMemberService.deletePageApprovalsAndApprovalMembers(pageId);
                }

            if(page != null) {
                logger.info("Migrating Page '{}' to Approvals for Confluence", page.getTitle());
                ApprovalJson approvalJson = processPage(page, currentUser);

                // Versions from 1 up to, but not including, the current one are read as historic
                // copies: a page at version 4 yields versions 1, 2 and 3 here. The current
                // version's approval is inserted after them, so it is the last one created.
                int version = 1;
                logger.info("Begin migrating old versions of Page '{}' to Approvals for Confluence", page.getTitle());
                while (version < page.getVersion()) {
                    AbstractPage historicPage = pageManager.getPageByVersion(page, version);
                    if (historicPage != null) {
                        logger.info("Migrate page '{}' version {} to approvals for Confluence", page.getTitle(), version);
                        ApprovalJson historicJson = processPage(historicPage, currentUser);
                        if (historicJson != null) {
                            total += 1;
                            // The current page, not the historic copy, is passed, so the
                            // superseding call and the space id use the current page; the version
                            // written comes from historicJson.
                            createPageApprovalEntity(historicJson, page);
                        }
                    }
                    version++;
                }
                if (approvalJson != null) {
                    total += 1;
                    createPageApprovalEntity(approvalJson, page);
                }
                logger.info("End migration for Page '{}'", page.getTitle());
            }

            } catch(Exception e) {
                // Any failure on one result is logged and the loop goes on to the next, so one bad
                // page does not stop the run.
                logger.error("An error occurred while migrating pages from Service Rocket", e);
            }

            }
        return total;
    }

    /**
     * First asks approvalService to mark the page's existing approvals superseded for the given id
     * and version. Then it creates the approval and its members inside one Active Objects
     * transaction, so an exception while adding members rolls back the approval as well. Every
     * exception is logged and swallowed, so the caller never learns of a failure.
     */
    private void  createPageApprovalEntity(ApprovalJson approvalJson, AbstractPage page) {
        try {
            approvalService.markSupersededPageApprovals(page.getId(), page.getVersion()); 
            // The same creator username is written to both CREATOR and UPDATOR.
            String user = approvalJson.getCreatorUsername();
            activeObjects.executeInTransaction(() -> {

                // MACRO_ID and UUID stay null, posting comments is off and both notification flags
                // are on for every migrated approval; SPACE_ID comes from the page passed in, not
                // from the JSON.
                Approval approvalRet = activeObjects.create(Approval.class,

                        new DBParam("TYPE", "page"),
                        new DBParam("STATUS", approvalJson.getStatus()),
                        new DBParam("TITLE", approvalJson.getTitle()),
                        new DBParam("MACRO_ID", null),
                        new DBParam("PAGE_ID", approvalJson.getPageId()),
                        new DBParam("EXPIRE_ON_EDIT", approvalJson.getExpireOnEdit()),
                        new DBParam("EXPIRY_DATE", approvalJson.getExpiryDate()),
                        new DBParam("QUORUM_SIZE", approvalJson.getQuorumSize()),
                        new DBParam("POST_COMMENTS_ENABLED", false),
                        new DBParam("CREATION_DATE", approvalJson.getCreated()),
                        new DBParam("UPDATE_DATE", approvalJson.getUpdated()),
                        new DBParam("CREATOR", user),
                        new DBParam("UPDATOR", user),
                        new DBParam("VERSION", approvalJson.getVersion()),
                        new DBParam("STATUS_NOTIFICATION_ENABLED", true),
                        new DBParam("REQUEST_NOTIFICATION_ENABLED", true),
                        new DBParam("UUID", null),
                        new DBParam("SUPERSEDED", approvalJson.getSuperseded()),
                        new DBParam("SPACE_ID", page.getSpace().getId())
                );
                // Members need the generated ID of the approval, which is why they are created
                // after it and inside the same transaction.
                return createMembers(approvalJson.getMembers(), approvalRet);
                }
            );
            } catch (Exception e) {
                logger.error("An error occurred when adding approval during service rocket migration ", e );
        }
    }

    /**
     * Creates one ApprovalMember row per JSON member, linked through the parent's ID; an empty
     * list creates nothing and the approval is returned unchanged.
     */
    private Approval createMembers(List<ApprovalMemberJson> members, Approval approval) {
        for (ApprovalMemberJson member : members) {
            activeObjects.create(ApprovalMember.class,
                    new DBParam("APPROVAL_ID", approval.getID()),
                    new DBParam("USER_KEY", member.getUserKey()),
                    new DBParam("DATE", member.getDate()),
                    new DBParam("STATUS", member.getStatus()),
                    new DBParam("COMMENT", member.getComment())
            );
        }
        return approval;
    }

    /**
     * Returns null on a parser setup or I/O error. Malformed XML is logged and also gives null,
     * since doc is never assigned in that case.
     */
    private Document getDomElement(String xml){
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            // This should protect against external entity injection
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException | IOException e) {
            return null;
        } catch (SAXException e) {
            logger.error("A page body could not be parsed for migration", e);
        }
        return doc;
    }

    /**
     * Starting values before the macro data is applied. The creator key is the last modifier's, or
     * currentUser's when the page has none. The id passed is that of the latest version, so
     * historic copies refer to the live page. !page.isCurrent() is true for every historic copy,
     * and the starting status is "pending".
     */
    private ApprovalJson getDefaultJson(AbstractPage page, ConfluenceUser currentUser) {
        return new ApprovalJson(
                "page",
                page.getLastModifier() != null?page.getLastModifier().getKey().getStringValue():currentUser.getKey().getStringValue(),
                page.getLatestVersion().getId(),
                null,
                page.getDisplayTitle(),
                true,
                true,
                true,
                null, 0,
                false,
                new ArrayList<>(),
                page.getVersion(),
                null,
                !page.isCurrent(),
                "pending",
                page.getSpace() != null?page.getSpace().getId(): null,
                page.getCreationDate(),
                page.getLastModificationDate());
    }

    /**
     * Builds a pending member for the user, then applies the stored comment, approval and date.
     * Each property is read from the page's latest version, with the username and this copy's
     * version number in its key, so a historic copy finds its own data on the live page. A null
     * user gives null.
     */
    private ApprovalMemberJson getMemberJson( ConfluenceUser user,
                                              AbstractPage page) throws NullPointerException {
        if(user != null) {
            ApprovalMemberJson member = new ApprovalMemberJson(
                    null,
                    user.getKey().getStringValue(),
                    "pending",
                    null,
                    null,
                    null,
                    null
            );
            // Comment key shape: prefix, "&", username, "&", version, e.g. "&user1&3" for user1 at
            // version 3; a missing property leaves the comment null.
            String comment = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalcomment&" + user.getName() + "&" + page.getVersion());
            member.setComment(comment);

                // The approved-by property is a '?'-separated list of usernames. The member
                // becomes approved only when one segment equals this user's name exactly.
                String approvedBy = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalcom.saikore.pageapprovalapprovedby"+page.getVersion());
                if (approvedBy != null) {
                    for (String s : approvedBy.split("\\?")) {
                        if (s.equals(user.getName())) {
                            member.setStatus("approved");
                            String date = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalapprovaldate&" + user.getName() + "&" + page.getVersion());
                            if (date != null) {
                                // Expects the text form that Date.toString produces, parsed with
                                // the US locale so that English day and month names match.
                                DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                                try {
                                    member.setDate(dateFormat.parse(date));
                                } catch (ParseException e) {
                                    // An unparseable date falls back to the page's last
                                    // modification date, while a missing date property leaves the
                                    // member's date null.
                                    member.setDate(page.getLastModificationDate());
                                }
                            }
                        }
                    }
                }
            return member;
        } else {
            return null;
        }

    }

    // calculates date which expireafter is evaltuated against. Strictly used only for relative expiry values
    private Date getDateForRelativeExpiry(String status, List<ApprovalMemberJson> members) {
        // For an approved status, returns the latest member date. Null dates become the smallest
        // possible Date so any real date wins; if every date is null, that smallest Date is
        // returned. Any other status, or an empty member list, gives null.
        return status.equals("approved") ? members.stream()
                .map(ApprovalMemberJson::getDate)
                .map(date -> date == null ? new Date(Long.MIN_VALUE) : date)
                .max(Comparator.comparingLong(Date::getTime)).orElse(null) : null;
    }

    /**
     * Returns the text of the child parameter named "quorum", or null if there is none. Every
     * child node must be an element with an ac:name attribute, since the lookup is chained without
     * checks.
     */
    private String getQuorumSizeFromMacro (Node macroNode) {

        NodeList children  =  macroNode.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            String parameter = children.item(j).getAttributes().getNamedItem("ac:name").getNodeValue();
            if (parameter.equals("quorum"))
                return children.item(j).getFirstChild().getTextContent();
        }

        return null;

    }

    /**
     * Applies members, quorum, status and then expiry, in that order, because the relative expiry
     * depends on the status and on the members' dates. Returns null when no members remain or the
     * macro's quorum is not an integer.
     */
    private ApprovalJson processMacro(Node macroNode, AbstractPage page, ConfluenceUser currentUser) {
        ApprovalJson approvalJson = getDefaultJson(page, currentUser);
        List<ApprovalMemberJson> members = getApprovalMembers(macroNode, page);

        approvalJson.setMembers(members);

        String quorumSizeFromMacro = getQuorumSizeFromMacro(macroNode);

        // The macro's own quorum is only checked here: a non-integer drops the whole approval,
        // while the quorum actually stored comes from the page property below.
        if(quorumSizeFromMacro != null) {
            try {
                Integer.parseInt(quorumSizeFromMacro);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        // Read from the page itself rather than from its latest version. A value of "5" with 3
        // members stores 3, a non-numeric value stores 0, and a missing one keeps the default.
        String quorumSize = contentPropertyManager.getStringProperty(page,"com.saikore.pageapprovalquorum");

        if (quorumSize != null) {
            try {
                int quorum = Integer.parseInt(quorumSize);
                approvalJson.setQuorumSize(Math.min(quorum, members.size()));
            } catch (NumberFormatException e) {
                approvalJson.setQuorumSize(0);
            }

        }

        // One state property per version; only "true", in any case, gives approved, while a
        // missing or other value gives pending.
        String status = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalapprovalstate?" + page.getVersion());

        if (Boolean.parseBoolean(status)) {
            approvalJson.setStatus("approved");
        } else {
            approvalJson.setStatus("pending");
        }

        Date dateForRelativeExpiry = getDateForRelativeExpiry(approvalJson.getStatus(), approvalJson.getMembers());
        approvalJson.setExpiryDate(getExpiryDate(dateForRelativeExpiry, macroNode, page.getSpaceKey()));

        // The members were already built, so an empty list drops the approval even after quorum,
        // status and expiry have been worked out.
        return approvalJson.getMembers().isEmpty() ? null : approvalJson;
    }

    // get expiry date from the macro. The space level expiry is used only when the macro sets no expiry of its own.
    private Date getExpiryDate(Date dateForRelativeExpiry, Node macroNode, String spaceKey){
        Integer month = null;
        Integer day = null;
        Date date = null;

        NodeList children  =  macroNode.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            String parameter = children.item(j).getAttributes().getNamedItem("ac:name").getNodeValue();

            switch (parameter) {
                case "expirymonth":
                    month = Integer.valueOf(children.item(j).getFirstChild().getTextContent());
                    break;
                case "expiryday":
                    day = Integer.valueOf(children.item(j).getFirstChild().getTextContent());
                    break;
                case "expireafter":
                    String timePeriod = String.valueOf(children.item(j).getFirstChild().getTextContent());
                    date = ApprovalMigrationUtils.parseExpireAfterTerm(dateForRelativeExpiry, timePeriod);
                    break;
            }
        }

        if (month == null && day == null && date == null && spaceMacroMigrationService.isSpaceSettingsEnabled(spaceKey)) {
            return spaceMacroMigrationService.getExpiryDate(dateForRelativeExpiry, spaceKey);
        } else if (month != null || day != null) {
            // A fixed month or day is resolved against the current date, not the page's date, so
            // the same page can get different expiry dates on different runs.
            return ApprovalMigrationUtils.parseExpiryDate(new Date(), month, day);
        } else if (date != null) {
            return date;
        } else {
            return ApprovalMigrationUtils.parseExpiryDate(new Date(), month, day);
        }
    }

    // fetch users from macro, and in the page. There is a limit of members in an approval request set.
    private List<ConfluenceUser> getUsers(Node macroNode, AbstractPage page){
        Set<ConfluenceUser> allUsers = new HashSet<>(); // A set, so that each user is only added once.
        boolean isSpaceMacro = false; // Whether the macro is set to use space settings.
        NodeList children  =  macroNode.getChildNodes();

        // Get macro users
        for (int j = 0; j < children.getLength(); j++) {
            String parameter = children.item(j).getAttributes().getNamedItem("ac:name").getNodeValue();
            switch (parameter) {
                case "users":
                    // List of user keys
                    NodeList users = children.item(j).getChildNodes();
                    for (int k = 0; k < users.getLength(); k++) {
                        // The cap is checked before each user key, so the macro users alone never
                        // exceed it.
                        if (allUsers.size() >= ApprovalMigrationUtils.APPROVAL_MEMBER_MAX_SIZE) {
                            return new ArrayList<>(allUsers);
                        }
                        // A user element without an ri:userkey attribute throws here, and the
                        // whole page version is skipped.
                        String userValue = users.item(k).getAttributes().getNamedItem("ri:userkey").getNodeValue();

                        // A key whose user no longer exists is skipped.
                        ConfluenceUser userObject = userAccessor.getUserByKey(new UserKey(userValue));
                        if (userObject != null) {
                            allUsers.add(userObject);
                        }
                    }
                    break;
                case "approvalGroup":
                    // List of group names
                    String groupNames = children.item(j).getFirstChild().getTextContent();
                    // Names are split on commas with any whitespace around them, so "a , b" gives
                    // "a" and "b".
                    for (String groupName: groupNames.split("\\s*,\\s*")) {
                        if (allUsers.size() >= ApprovalMigrationUtils.APPROVAL_MEMBER_MAX_SIZE) {
                            return new ArrayList<>(allUsers);
                        }

                        try {
                            // A NullPointerException from the lookup is treated as a missing
                            // group, which is logged and skipped.
                            List<ConfluenceUser> groupUsers = groupHelper.getGroupMembers(groupName, ApprovalMigrationUtils.APPROVAL_MEMBER_MAX_SIZE);
                            // Get HashSet of current set, and merge it with the conversion to hashset of the list of group users.
                            mergeMembers(allUsers, new HashSet<>(groupUsers));
                        } catch (NullPointerException e){
                            logger.error("The Approval Group, {}, does not exist.", groupName);
                            e.printStackTrace();
                        }
                    }
                    break;
                case "spacemacro":
                    // If isSpaceMacro is true, then the macro used is set to "use space settings".
                    isSpaceMacro = Boolean.parseBoolean(children.item(j).getFirstChild().getTextContent());
                    break;
            }
        }

        // Merge in space group members if applicable.
        if (isSpaceMacro || spaceMacroMigrationService.isSpaceSettingsEnabled(page.getSpaceKey())) {
            Set<ConfluenceUser> spaceUsers = spaceMacroMigrationService.getUsers(page.getSpaceKey());

            mergeMembers(allUsers, spaceUsers);
        }

        // process users management tool data from page properties
        try {
            // Holds '?'-separated usernames. A missing property makes split throw a
            // NullPointerException, caught below, so no users come from this source.
            String[] allApprovalUsers = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalcom.saikore.pageapprovalmyUsers1").split("\\?");

            for (String approvalUser : allApprovalUsers) {

                // A name that no longer resolves to a user, or an empty segment, is skipped.
                ConfluenceUser approvalUserObject = userAccessor.getUserByName(approvalUser);
                if (approvalUserObject != null && !allUsers.contains(approvalUserObject)) {

                    allUsers.add(approvalUserObject);
                }
            }

        } catch (NullPointerException e){
                logger.error("An error occurred while migrating pages from Service Rocket. Invalid Search", e );
        }

        // exclude users that are deregistered users from page properties
        String deregisteredUsersProperty = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalcom.saikore.pageapprovalisnotactive" + page.getVersion());

        if (deregisteredUsersProperty != null) {
            // Deregistered entries are matched by username; the result order follows set iteration
            // and carries no meaning.
            Set<String> deregisteredUsernames = Arrays.stream(deregisteredUsersProperty.split("\\?")).collect(Collectors.toSet());
            return allUsers.stream().filter(user -> !deregisteredUsernames.contains(user.getName())).collect(Collectors.toList());
        }

        return new ArrayList<>(allUsers);
    }

    /**
     * Maps each user to a member. A NullPointerException during mapping returns an empty list,
     * which makes processMacro return null, so that version migrates nothing.
     */
    private List<ApprovalMemberJson> getApprovalMembersFromUsers(List<ConfluenceUser> users, AbstractPage page) {
        try {
            return users
                    .stream()
                    .map(user -> getMemberJson(user, page))
                    .collect(Collectors.toList());
        } catch (NullPointerException e) {
            logger.error("Error migrating page with an Approved approval that has a Null date assigned as the date of being approved.");
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /**
     * Merges a partial set of members into Set of members up to the maximum allowed using generics.
     * @param members The Set of members already obtained.
     * @param partialMembers The additional Set of members that gets merged in with members.
     * @param <T> The type of the members.
     */
    private <T> void mergeMembers (Set<T> members, Set<T> partialMembers) {
        // If the cap were 10 and 8 members were held, at most 2 users from partialMembers would be
        // added. Which 2 depends on set order, and users already present still use up slots.
        int extraMembersAllowed = ApprovalMigrationUtils.APPROVAL_MEMBER_MAX_SIZE - members.size();

        List<T> additionalMembers = new ArrayList<>(partialMembers).subList(0, Math.min(extraMembersAllowed, partialMembers.size()));

        members.addAll(additionalMembers);
    }

    /**
     * Resolves users from the macro, the space and the page properties, then turns them into
     * member JSON for this page version.
     */
    private List<ApprovalMemberJson> getApprovalMembers(Node macroNode, AbstractPage page) {
        List<ConfluenceUser> users = getUsers(macroNode, page);

        return getApprovalMembersFromUsers(users, page);
    }

    /**
     * Handles the first matching structured macro that has a non-empty ac:macro-id; failing that,
     * the first matching legacy ac:macro element. Only one macro is used, so a page with several
     * approval macros gives a single approval.
     */
    private ApprovalJson processPage (AbstractPage page, ConfluenceUser currentUser) {
        // The body is wrapped in one element so it has a single root. Every '&' is escaped so
        // entities such as &nbsp;, which XML does not define without a DTD, stay as literal text
        // and do not break parsing.
        Document document = getDomElement("<p>" + page.getBodyAsString().replace("&", "&#038;") + "</p>");
        //check whether macros saved in new format
        if (document != null) {
            NodeList macros = document.getElementsByTagName("ac:structured-macro");
            for (int i = 0; i < macros.getLength(); i++) {
                Node item = macros.item(i);
                // Each macro element must carry ac:name; one without it throws, and migratePages
                // skips the result.
                if (macroName.equals(item.getAttributes().getNamedItem("ac:name").getNodeValue())) {
                    NamedNodeMap attributes = item.getAttributes();
                    if(attributes.getNamedItem("ac:macro-id") != null &&
                            attributes.getNamedItem("ac:macro-id").getNodeValue().length()>0){
                        return processMacro(item, page, currentUser);
                    }
                }
            }
            // The legacy ac:macro form is matched on name alone, with no macro id needed.
            NodeList possSpaceMacros = document.getElementsByTagName("ac:macro");
            for (int i = 0; i < possSpaceMacros.getLength(); i++) {
                Node item = possSpaceMacros.item(i);
                if (macroName.equals(item.getAttributes().getNamedItem("ac:name").getNodeValue())) {
                    return processMacro(item, page, currentUser);
                }
            }
        }
            // Null means this version yields no approval: either the body did not parse or no
            // matching macro was found.
            return null;
    }

}

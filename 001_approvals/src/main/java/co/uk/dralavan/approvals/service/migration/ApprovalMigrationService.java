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
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Migrates pageapproval macros and their content properties into Approval and ApprovalMember
 * entities, one approval per page version.
 */
@Named("approvalMigrationService")
public class ApprovalMigrationService {
    @ComponentImport
    private final ActiveObjects activeObjects;

    @ComponentImport
    private final PageManager pageManager;

    @ComponentImport
    private final ContentPropertyManager contentPropertyManager;

    @ComponentImport
    private final SearchManager searchManager;

    private final ApprovalService approvalService;

    @ComponentImport
    private final UserAccessor userAccessor;

    private final SpaceMacroMigrationService spaceMacroMigrationService;

    private final GroupHelper groupHelper;

    private static final Logger logger = LoggerFactory.getLogger(ApprovalMigrationService.class);

    @Inject
    public ApprovalMigrationService(ActiveObjects activeObjects,
                                    PageManager pageManager,
                                    ContentPropertyManager contentPropertyManager,
                                    SearchManager searchManager,
                                    ApprovalService approvalService,
                                    UserAccessor userAccessor,
                                    SpaceMacroMigrationService spaceMacroMigrationService,
                                    GroupHelper groupHelper) {
        this.activeObjects = activeObjects;
        this.pageManager = pageManager;
        this.contentPropertyManager = contentPropertyManager;
        this.searchManager = searchManager;
        this.approvalService = approvalService;
        this.userAccessor = userAccessor;
        this.spaceMacroMigrationService = spaceMacroMigrationService;
        this.groupHelper = groupHelper;
    }

    /**
     * Returns the number of approvals built from macros, including any whose insert later failed.
     */
    public int migrateFromServiceRocket(ConfluenceUser currentUser, boolean deleteOldApprovals) {
        logger.info("Starting Service Rocket Migration");

        int total = 0;
        ISearch query;
        SearchResults searchResults;

        try {
            query = generateFindPagesWithMacroQuery();
            // This extra search only reports the total. The first batch is fetched again in the
            // loop.
            logger.info("Detected {} pages for migration", searchManager.search(query).getUnfilteredResultsCount());
            // Results come in batches of 500, and getNextPageSearch returns null after the last
            // batch.
            while(query != null) {
                searchResults = searchManager.search(query);
                total += migratePages(searchResults, currentUser, deleteOldApprovals);
                query = searchResults.getNextPageSearch();
            }
        } catch (InvalidSearchException e) {
            logger.error("An error occurred while migrating pages from Service Rocket. Invalid Search", e);
        } catch (ReflectiveOperationException e) {
            logger.error("An error occurred while instantiating the ContentSearch class, a valid constructor was not found", e);
        }

        logger.info("Completed Service Rocket Migration. {} approvals were migrated", total);

        return total;
    }

    private ISearch generateFindPagesWithMacroQuery() throws ReflectiveOperationException {
        SearchQuery query = new MacroUsageQuery("pageapproval");
        return initContentSearch(query);
    }

    private int migratePages(SearchResults searchResults, ConfluenceUser currentUser, boolean deleteOldApprovals) {
        List<SearchResult> all = searchResults.getAll();

        int total = 0;
        for (SearchResult searchResult : all) {
            try {
                // Expects a handle ending in "Page-<id>", so "...Page-98765" gives 98765. A handle
                // without that marker throws here, and the catch below skips this result.
                long pageId = Long.parseLong(searchResult.getField("handle").split("Page-")[1]);

                Page page = pageManager.getPage(pageId);

                // Runs before the null check, so old approvals are removed even when getPage
                // returned null.
                if(deleteOldApprovals) {
                    deletePageApprovals(pageId);
                }

                if (page != null) {
                    logger.info("Migrating Page '{}' to Approvals for Confluence", page.getTitle());
                    ApprovalJson approvalJson = processPage(page, currentUser);
                    logger.info("Begin migrating old versions of Page '{}' to Approvals for Confluence", page.getTitle());
                    // Historic versions 1 to current minus one are migrated before the current
                    // version, so the current page's approval is created last.
                    for(int version = 1; version < page.getVersion(); version++) {
                        AbstractPage historicPage = pageManager.getPageByVersion(page, version);
                        if(historicPage != null) {
                            logger.info("Migrate page '{}' version {} to approvals for Confluence", page.getTitle(), version);
                            ApprovalJson historicJson = processPage(historicPage, currentUser);
                            if(historicJson != null) {
                                total++;
                                createPageApprovalEntity(historicJson, page);
                            }
                        }
                    }

                    if (approvalJson != null) {
                        total++;
                        createPageApprovalEntity(approvalJson, page);
                    }
                    logger.info("End migration for Page '{}'", page.getTitle());
                }
            } catch (Exception e) {
                logger.error("An error occurred while migrating pages from Service Rocket", e);
            }
        }

        return total;
    }

    private void createPageApprovalEntity(ApprovalJson approvalJson, AbstractPage page) {
        try {
            // Runs before and outside the transaction below, so existing approvals stay marked
            // superseded even if the insert then fails.
            approvalService.markSupersededPageApprovals(page.getId(), page.getVersion());
            String user = approvalJson.getCreatorUsername();
            // The approval row and its member rows are written in one transaction. A failure is
            // only logged, and migratePages has already counted this approval.
            activeObjects.executeInTransaction(() -> {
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
                        new DBParam("SPACE_ID", page.getSpace().getId()));

                return createMembers(approvalJson.getMembers(), approvalRet);
            });
        } catch(Exception e) {
            logger.error("An error occurred when adding approval during service rocket migration ", e);
        }
    }

    private void deletePageApprovals(long pageId) {
        try {
            activeObjects.executeInTransaction(() -> {
                Approval[] approvals = activeObjects.find(Approval.class, Query.select().where("PAGE_ID = ? AND TYPE = ?", pageId, "page"));
                // Member rows go first so no member is left pointing at a deleted approval.
                Arrays.stream(approvals).forEach(approval -> activeObjects.delete(approval.getMembers()));
                activeObjects.delete(approvals);
                logger.info("Deleted old approvals for page {}", pageId);
                return null;
            });
        } catch(Exception e) {
            logger.error("Failed to delete old page approvals for page {}", pageId, e);
        }
    }

    private Approval createMembers(List<ApprovalMemberJson> members, Approval approval) {
        for (ApprovalMemberJson member : members) {
            activeObjects.create(ApprovalMember.class,
                    new DBParam("APPROVAL_ID", approval.getID()),
                    new DBParam("USER_KEY", member.getUserKey()),
                    new DBParam("DATE", member.getDate()),
                    new DBParam("STATUS", member.getStatus()),
                    new DBParam("COMMENT", member.getComment()));
        }
        return approval;
    }

    /**
     * Returns null when the document cannot be built or parsed. A SAXException leaves doc null as
     * well.
     */
    private Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            // Rejecting any DOCTYPE turns off DTD and external entity processing. A body
            // containing one fails to parse and yields null.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            return null;
        } catch (SAXException e) {
        } catch (IOException e) {
            return null;
        }
        return doc;
    }

    private ApprovalJson getDefaultJson(AbstractPage page, ConfluenceUser currentUser) {
        // The creator falls back to the current user when the page has no last modifier. The page
        // id is that of the latest version, so historic versions attach to the current page.
        // Superseded is true for any non-current version.
        return new ApprovalJson(
                "page",
                page.getLastModifier() != null ? page.getLastModifier().getKey().getStringValue() : currentUser.getKey().getStringValue(),
                page.getLatestVersion().getId(),
                null,
                page.getDisplayTitle(),
                true,
                true,
                true,
                null,
                0,
                false,
                new ArrayList<>(),
                page.getVersion(),
                null,
                !page.isCurrent(),
                "pending",
                page.getSpace() != null ? page.getSpace().getId() : null,
                page.getCreationDate(),
                page.getLastModificationDate()
        );
    }

    /**
     * Returns null for a null user. The member starts pending and becomes approved only if the
     * page lists the user as an approver.
     */
    private ApprovalMemberJson getMemberJson(ConfluenceUser user, AbstractPage page) {
        if (user != null) {
            ApprovalMemberJson member = new ApprovalMemberJson(
                    null,
                    user.getKey().getStringValue(),
                    "pending",
                    null,
                    null,
                    null,
                    null
            );

            // Comment, approval date and approver list are read from keys built from username and
            // version. User "user1" on version 3 gives "com.saikore.pageapprovalcomment&user1&3".
            String comment = contentPropertyManager.getStringProperty(page, "com.saikore.pageapprovalcomment&" + user.getName() + "&" + page.getVersion());
            member.setComment(comment);

            // The approver list is stored on the latest version as '?'-separated usernames, such
            // as "user1?user2". A member is approved only on an exact name match.
            String approvedBy = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalcom.saikore.pageapprovalapprovedby" + page.getVersion());
            if (approvedBy != null) {
                for (String s : approvedBy.split("\\?")) {
                    if (s.equals(user.getName())) {
                        member.setStatus("approved");

                        String date = contentPropertyManager.getStringProperty(page, "com.saikore.pageapprovalapprovaldate&" + user.getName() + "&" + page.getVersion());
                        if (date != null) {
                            // The pattern matches java.util.Date.toString output in the US locale.
                            // An unparseable value falls back to the page's last modification
                            // date, and a missing one leaves the date null.
                            DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                            try {
                                member.setDate(dateFormat.parse(date));
                            } catch (ParseException e) {
                                member.setDate(page.getLastModificationDate());
                            }
                        }
                    }
                }
            }

            return member;
        }
        return null;
    }

    /**
     * For approved status, the latest member approval date anchors relative expiry. Any other
     * status gives null.
     */
    private Date getDateForRelativeExpiry(String status, List<ApprovalMemberJson> members) {
        // TODO consider moving abstract methods into ApprovalMember to derive date
        if (status.equals("approved")) {
            // Members that have not approved carry no date
            return members
                    .stream()
                    .map(ApprovalMemberJson::getDate)
                    .filter(Objects::nonNull)
                    .max(Comparator.comparingLong(Date::getTime))
                    .orElse(null);
        }
        // TODO get the time stamp when the approval request was sent, not the edit timestamp
        return null;
    }

    /**
     * Builds the approval for one macro. Returns null when no members were found.
     */
    private ApprovalJson processMacro(Node macroNode, AbstractPage page, ConfluenceUser currentUser) {
        ApprovalJson approvalJson = getDefaultJson(page, currentUser);
        List<ApprovalMemberJson> members = getApprovalMembers(macroNode, page);
        approvalJson.setMembers(members);

        // TODO update to include all approval macro settings
        String quorumSize = contentPropertyManager.getStringProperty(page, "com.saikore.pageapprovalquorum");
        if (quorumSize != null) {
            try {
                Integer quorum = Integer.valueOf(quorumSize);
                approvalJson.setQuorumSize(quorum);
            } catch (NumberFormatException e) {
                approvalJson.setQuorumSize(0);
            }
        }

        String status = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalapprovalstate?"
                + page.getVersion());
        // parseBoolean is true only for "true" in any case, so a missing or other value leaves the
        // approval pending.
        if (Boolean.parseBoolean(status)) {
            approvalJson.setStatus("approved");
        } else {
            approvalJson.setStatus("pending");
        }

        Date dateForRelativeExpiry = getDateForRelativeExpiry(approvalJson.getStatus(), approvalJson.getMembers());
        approvalJson.setExpiryDate(getExpiryDate(dateForRelativeExpiry, macroNode, page.getSpaceKey()));

        // An approval with no members is dropped and not counted.
        if (!approvalJson.getMembers().isEmpty()) {
            return approvalJson;
        }
        return null;
    }

    private Date getExpiryDate(Date dateForRelativeExpiry, Node macroNode, String spaceKey) {
        Integer month = null;
        Integer day = null;
        Date date = null;

        NodeList children = macroNode.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            // Every child must carry ac:name. A child without attributes or without that name
            // throws, and the whole page is skipped. Non-numeric expirymonth or expiryday values
            // throw the same way.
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
        // Space settings apply only when the macro sets no expiry parameter at all. Next, an
        // expireafter term wins. Otherwise month and day are applied to the current date, and any
        // expireafter term is ignored.
        if (month == null && day == null && date == null && spaceMacroMigrationService.isSpaceSettingsEnabled(spaceKey)) {
            return spaceMacroMigrationService.getExpiryDate(dateForRelativeExpiry, spaceKey);
        } else if (month == null && day == null) {
            if (date != null) {
                return date;
            } else {
                return ApprovalMigrationUtils.parseExpiryDate(new Date(), month, day);
            }
        } else {
            return ApprovalMigrationUtils.parseExpiryDate(new Date(), month, day);
        }
    }

    /**
     * Collects approvers from macro parameters, groups, space settings and content properties,
     * then removes deregistered users.
     */
    private List<ConfluenceUser> getUsers(Node macroNode, AbstractPage page) {
        Set<ConfluenceUser> allUsers = new HashSet<>();
        boolean isSpaceMacro = false;

        // Get users and groups from macro parameters
        NodeList children = macroNode.getChildNodes();
        for (int j = 0; j < children.getLength(); j++) {
            String parameter = children.item(j).getAttributes().getNamedItem("ac:name").getNodeValue();
            switch (parameter) {
                case "users":
                    NodeList users = children.item(j).getChildNodes();
                    // iterate over the users list to fetch all permitted results
                    for (int k = 0; k < users.getLength(); k++) {
                        // The limit is checked before each addition. Users from parameters, groups
                        // and space settings together stop at 20.
                        if(allUsers.size() >= 20) {
                            return new ArrayList<>(allUsers);
                        }
                        String userValue = users.item(k).getAttributes().getNamedItem("ri:userkey").getNodeValue();
                        ConfluenceUser userObject = userAccessor.getUserByKey(new UserKey(userValue));
                        allUsers.add(userObject);
                    }
                    break;

                case "approvalGroup":
                    String groupNames = children.item(j).getFirstChild().getTextContent();
                    // Group names are split on commas without trimming. Each lookup asks for at
                    // most 20 members, and only the remaining room is merged.
                    for(String groupName : groupNames.split(",")) {
                        if(allUsers.size() >= 20) {
                            return new ArrayList<>(allUsers);
                        }

                        List<ConfluenceUser> groupUsers = groupHelper.getGroupMembers(groupName, 20);
                        mergeMembers(allUsers, new HashSet<>(groupUsers));
                    }
                    break;
                case "spacemacro":
                    isSpaceMacro = Boolean.parseBoolean(children.item(j).getFirstChild().getTextContent());
                    break;
            }
        }

        // Add users from the space approval settings
        if(isSpaceMacro || spaceMacroMigrationService.isSpaceSettingsEnabled(page.getSpaceKey())) {
            Set<ConfluenceUser> spaceUsers = spaceMacroMigrationService.getUsers(page.getSpaceKey());
            mergeMembers(allUsers, spaceUsers);
        }

        // Get users from content property
        try {
            // When the property is absent the split throws NullPointerException, which is logged
            // and this step skipped. Users from this property are added without the 20 limit.
            String[] allApprovalUsers = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalcom.saikore.pageapprovalmyUsers1").split("\\?");
            for (String approvalUser : allApprovalUsers) {
                if (!allUsers.contains(userAccessor.getUserByName(approvalUser))) {
                    allUsers.add(userAccessor.getUserByName(approvalUser));
                }
            }
        } catch (NullPointerException e) {
            logger.error("An error occurred while migrating pages from Service Rocket. Invalid Search", e);
        }

        // Remove users that are not active (de-registered users)
        String deregisteredUsersProperty = contentPropertyManager.getStringProperty(page.getLatestVersion(), "com.saikore.pageapprovalcom.saikore.pageapprovalisnotactive" + page.getVersion());
        if (deregisteredUsersProperty != null) {
            // Deregistered usernames are removed after all sources are merged, so the result can
            // hold fewer than 20 users.
            Set<String> deregisteredUsernames = Arrays.stream(deregisteredUsersProperty.split("\\?")).collect(Collectors.toSet());
            return allUsers.stream()
                           .filter(user -> !deregisteredUsernames.contains(user.getName()))
                           .collect(Collectors.toList());
        }

        return new ArrayList<>(allUsers);
    }

    private List<ApprovalMemberJson> getApprovalMembersFromUsers(List<ConfluenceUser> users, AbstractPage page) {
        // Null users map to null members, so the list can contain nulls.
        return users.stream()
                    .map(user -> getMemberJson(user, page))
                    .collect(Collectors.toList());

    }

    private <T> void mergeMembers(Set<T> members, Set<T> partialMembers) {
        // Precondition: members holds at most 20 entries, or the bound below is negative and
        // subList throws. Example: with 15 members and 8 candidates, room is 5 and the first 5 in
        // set iteration order are taken. A candidate already present still uses up room, so fewer
        // than 5 may be new.
        int extraMembersAllowed = 20 - members.size();
        List<T> additionalMembers = new ArrayList<>(partialMembers).subList(0, Math.min(extraMembersAllowed, partialMembers.size()));
        members.addAll(additionalMembers);
    }

    private List<ApprovalMemberJson> getApprovalMembers(Node macroNode, AbstractPage page) {
        List<ConfluenceUser> users = getUsers(macroNode, page);
        return getApprovalMembersFromUsers(users, page);
    }

    private ApprovalJson processPage(AbstractPage page, ConfluenceUser currentUser) {
        // The body is wrapped in one <p> so several top-level elements still form a single XML
        // root. Every & is escaped first so HTML entities such as &nbsp; are read as literal text
        // and do not fail as undeclared entities: "a &nbsp; b" becomes "a &#038;nbsp; b".
        Document document = getDomElement("<p>" + page.getBodyAsString().replace("&", "&#038;") + "</p>");
        if (document != null) {
            // The factory is not namespace aware, so "ac:" is matched as part of the plain tag
            // name.
            NodeList macros = document.getElementsByTagName("ac:structured-macro");
            for (int i = 0; i < macros.getLength(); i++) {
                Node item = macros.item(i);

                // Only the first structured pageapproval macro with a non-empty macro-id is used,
                // so each page version yields at most one approval. A macro without ac:name or
                // ac:macro-id throws, and migratePages skips the page.
                if ("pageapproval".equals(item.getAttributes().getNamedItem("ac:name").getNodeValue())) {
                    NamedNodeMap attributes = item.getAttributes();
                    if (attributes.getNamedItem("ac:macro-id").getNodeValue() != null && attributes.getNamedItem("ac:macro-id").getNodeValue().length() > 0) {
                        return processMacro(item, page, currentUser);
                    }
                }
            }

            // Older ac:macro elements get no macro-id check. They are searched only when no
            // structured macro matched.
            NodeList possSpaceMacros = document.getElementsByTagName("ac:macro");
            for (int i = 0; i < possSpaceMacros.getLength(); i++) {
                Node item = possSpaceMacros.item(i);

                if ("pageapproval".equals(item.getAttributes().getNamedItem("ac:name").getNodeValue())) {
                    return processMacro(item, page, currentUser);
                }
            }
        }
        return null;
    }

    /**
     * Builds the search by reflection so either constructor shape works: (query, sort, start,
     * limit) or a five-argument one. Each search starts at 0 and returns up to 500 results.
     */
    private ContentSearch initContentSearch(SearchQuery query) throws ReflectiveOperationException {
        // First try the new style constructor
        try {
            Constructor ctr = ContentSearch.class.getConstructor(SearchQuery.class, SearchSort.class, int.class, int.class);
            return (ContentSearch)ctr.newInstance(query, null, 0, 500);
        } catch (NoSuchMethodException e) {
            logger.debug("New ContentSearch constructor not found, falling back to old constructor...");
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            logger.debug("Found new ContentSearch constructor, but could not instantiate with it");
        }

        // Fall back to the older constructor, found by its five parameters
        try {
            Constructor[] ctrs = ContentSearch.class.getConstructors();
            for (Constructor ctr : ctrs) {
                if (ctr.getGenericParameterTypes().length == 5) {
                    // Assumes the five-argument form takes the query, two nullable arguments, then
                    // start and limit.
                    return (ContentSearch)ctr.newInstance(query, null, null, 0, 500);
                }
            }
            logger.debug("Could not find old ContentSearch constructor with desired signature");
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            logger.debug("Found old ContentSearch constructor, but could not instantiate with it");
        }

        // Retry the new constructor outside a try so its exception reaches the caller
        logger.debug("Attempt to re-instantiate new constructor, if it fails throw a ReflectiveOperationException");
        // Retried without a catch so its ReflectiveOperationException reaches
        // migrateFromServiceRocket, which logs it and returns 0.
        Constructor ctr = ContentSearch.class.getConstructor(SearchQuery.class, SearchSort.class, int.class, int.class);
        return (ContentSearch)ctr.newInstance(query, null, 0, 500);
    }
}

/*
 * Stand-in for the Confluence host, written from the plugin's calls: pages kept in memory with their versions, their content
 * properties, and a search that answers macro usage queries from the stored pages.
 */
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pages implements PageManager, ContentPropertyManager, SearchManager {

    private static final Pattern MACRO_NAME = Pattern.compile("<ac:(?:structured-)?macro\\b[^>]*\\bac:name=\"([^\"]+)\"");

    private final AtomicLong ids = new AtomicLong(2000);
    private final Map<Long, Page> pages = new ConcurrentHashMap<>();
    /** Every version of a page, oldest first, keyed by the current version's id. */
    private final Map<Long, List<Page>> versions = new ConcurrentHashMap<>();

    public synchronized Page create(Space space, String title, String body, ConfluenceUser user) {
        Page page = new Page();
        page.setId(ids.incrementAndGet());
        page.setSpace(space);
        page.setTitle(title);
        page.setVersion(1);
        page.setCreator(user);
        page.setCreationDate(new Date());
        save(page, body, user);
        pages.put(page.getId(), page);
        versions.put(page.getId(), new ArrayList<>(List.of(page)));
        return page;
    }

    /** Keeps the current state as a historic version with its own id, then saves the new body. */
    public synchronized void update(Page page, String title, String body, ConfluenceUser user) {
        Page old = new Page();
        old.setId(ids.incrementAndGet());
        old.setOriginalVersion(page);
        old.setSpace(page.getSpace());
        old.setTitle(page.getTitle());
        old.setVersion(page.getVersion());
        old.setCreator(page.getCreator());
        old.setCreationDate(page.getCreationDate());
        save(old, page.getBodyAsString(), page.getLastModifier());
        old.setLastModificationDate(page.getLastModificationDate());
        pages.put(old.getId(), old);
        List<Page> history = versions.get(page.getId());
        history.set(history.size() - 1, old);
        history.add(page);

        page.setVersion(page.getVersion() + 1);
        if (title != null) {
            page.setTitle(title);
        }
        save(page, body, user);
    }

    /** Sets the body and the macroNames and macro-count.<name> properties from it; a body without macros leaves no macroNames. */
    private void save(Page page, String body, ConfluenceUser user) {
        page.setBodyAsString(body);
        page.setLastModifier(user);
        page.setLastModificationDate(new Date());
        Map<String, Integer> counts = new LinkedHashMap<>();
        Matcher matcher = MACRO_NAME.matcher(body);
        while (matcher.find()) {
            counts.merge(matcher.group(1), 1, Integer::sum);
        }
        String previous = page.getProperties().getStringProperty("macroNames");
        if (previous != null) {
            Arrays.stream(previous.split(",")).forEach(name -> page.getProperties().setStringProperty("macro-count." + name, null));
        }
        page.getProperties().setStringProperty("macroNames", counts.isEmpty() ? null : String.join(",", counts.keySet()));
        counts.forEach((name, count) -> page.getProperties().setStringProperty("macro-count." + name, String.valueOf(count)));
    }

    /** Removes a page and all its versions. */
    public synchronized void purge(Page page) {
        versions.remove(page.getId()).forEach(version -> pages.remove(version.getId()));
    }

    /** Removes the pages of a removed space, as the host does, without page events. */
    public synchronized void purgeSpace(Space space) {
        pages.values().stream().filter(page -> page.isLatestVersion() && space.getKey().equals(page.getSpaceKey())).toList().forEach(this::purge);
    }

    public Page getPage(long id) {
        return pages.get(id);
    }

    public AbstractPage getPageByVersion(AbstractPage page, int version) {
        List<Page> history = versions.get(page.getLatestVersion().getId());
        return history == null || version < 1 || version > history.size() ? null : history.get(version - 1);
    }

    public String getStringProperty(ContentEntityObject content, String key) {
        return content.getProperties().getStringProperty(key);
    }

    public void setStringProperty(ContentEntityObject content, String key, String value) {
        content.getProperties().setStringProperty(key, value);
    }

    public SearchResults search(ISearch search) throws InvalidSearchException {
        if (!(search.getQuery() instanceof MacroUsageQuery query)) {
            throw new InvalidSearchException("Only macro usage queries are served");
        }
        List<Page> found = pages.values().stream()
                .filter(page -> page.isCurrent() && Arrays.asList(Objects.toString(page.getProperties().getStringProperty("macroNames"), "").split(",")).contains(query.getMacroName()))
                .sorted((a, b) -> Long.compare(a.getId(), b.getId()))
                .toList();
        int end = Math.min(found.size(), search.getStartOffset() + search.getLimit());
        List<SearchResult> results = found.subList(Math.min(search.getStartOffset(), end), end).stream()
                .map(page -> new SearchResult(Map.of("handle", Page.class.getName() + "-" + page.getId())))
                .toList();
        ISearch next = end < found.size() ? new ContentSearch(query, null, end, search.getLimit()) : null;
        return new SearchResults(results, found.size(), next);
    }
}

package co.uk.dralavan.approvals.service.migration;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the ContentSearch class in a way that works across Confluence versions. If a five-argument
 * constructor is available it is used via reflection, otherwise the four-argument constructor is used.
 */
public class ContentSearchFactory {
    private static final Logger logger = LoggerFactory.getLogger(ContentSearchFactory.class);

    public ContentSearch getContentSearch(SearchQuery query) {
        // try the five-argument constructor first
        try {
            // Only public constructors are checked. The first one with five parameters is used, so
            // the order of the returned array decides if there are several.
            Constructor<?>[] constructors = ContentSearch.class.getConstructors();
            for (Constructor<?> c : constructors) {
                Type[] types = c.getGenericParameterTypes();
                logger.info("Found ContentSearch constructor with the following types {}", Arrays.stream(types).map(Type::getTypeName).collect(Collectors.toList()));

                if (types.length == 5) {
                    logger.info("Instantiating ContentSearch with 5 arguments.");
                    // The arguments match the four-argument fallback, start offset 0 and at most
                    // 500 results, with the extra parameter passed as null.
                    return (ContentSearch) c.newInstance(query, null, null, 0, 500);
                }
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            logger.warn("Found old ContentSearch constructor, but could not instantiate with it");
        }

        // fall back to the four-argument constructor
        logger.info("Instantiating ContentSearch with 4 arguments.");
        // This runs when no five-parameter constructor exists or calling it failed. The call is
        // bound at compile time, so it must exist in the version built against.
        return new ContentSearch(query, null, 0, 500);
    }
}

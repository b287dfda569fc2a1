/*
 * Stand-in for the Confluence host, written from the plugin's calls: ActiveObjects handed on to ActiveObjects' own EntityManager over
 * an HSQLDB file database in the host's data folder. Transactions run their callback.
 */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

public class Store implements ActiveObjects, TransactionTemplate {

    private final EntityManager entityManager;

    public Store(File dataDir, String pluginKey) {
        String prefix = String.format("AO_%06X_", pluginKey.hashCode() & 0xFFFFFF);
        entityManager = EntityManagerBuilder
                .url("jdbc:hsqldb:file:" + new File(dataDir, "db/approvals").getAbsolutePath())
                .username("SA").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> prefix + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .build();
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        call(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    private static <T> T call(Callable<T> work) {
        try {
            return work.call();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return call(() -> entityManager.create(type, params));
    }

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return call(() -> entityManager.get(type, key));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return call(() -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return call(() -> entityManager.find(type, query));
    }

    public <K> int count(Class<? extends RawEntity<K>> type) {
        return call(() -> entityManager.count(type));
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return call(() -> entityManager.count(type, query));
    }

    public void delete(RawEntity<?>... entities) {
        call(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    /**
     * No transaction is opened and the callback simply runs, so a failure partway leaves earlier
     * writes in place, unlike ActiveObjects, which rolls the transaction back.
     */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    /**
     * Likewise no transaction is opened here, unlike SAL's TransactionTemplate, which runs the
     * callback inside one.
     */
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}

/*
 * Rewrites the element and relation Solr schema files on disk, then reloads each through admin
 * requests, and finally switches result-set sorting to the id field. upgrade fixes the order: edit
 * the element file, refresh it and restore custom element fields through SchemaLoader, then edit
 * and refresh the relation file. updateSchema works by plain string replacement on the XML text,
 * so it only matches a unique key or field written exactly as in its literals.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.custom.SchemaLoader;
import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.persistence.relational.dao.impl.CustomModelDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.AbstractResultSet;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the Solr schema files so that the long id field is required and,
 * for relations, becomes the unique key instead of the identity field, then
 * refreshes the element and relation schemas.
 */
public class RefreshSolrSchemaToAddLongId extends AbstractSolrUpgrade {
    private static final Logger LOG =
        LoggerFactory.getLogger(RefreshSolrSchemaToAddLongId.class);

    private final NavOptions options;
    private final DataSource dataSource;

    public RefreshSolrSchemaToAddLongId(int ordinal, NavOptions options,
        DataSource dataSource) {
        super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
            "Update solr schema."));
        this.options = options;
        this.dataSource = dataSource;
    }

    @Override
    protected void upgrade() throws Exception {
        // Built before any file is touched but used only after the element schema has been
        // refreshed, so the restored custom fields land on the new schema.
        SchemaLoader schemaLoader =
            new SchemaLoader(options, elementSolrServer, adminSolrServer,
                new CustomModelDAOImpl(dataSource, options));

        // first, update element schema file
        updateSchema("nav_elements", "element_schema.xml", false);
        // then, refresh it
        SolrAdminRequest.refreshElementSchema(options, adminSolrServer);
        // then, restore custom element fields
        schemaLoader.restoreCustomElementFields();

        // first, update relation schema file
        updateSchema("nav_relations", "relation_schema.xml", true);
        // then, refresh it
        SolrAdminRequest.refreshRelationSchema(options, adminSolrServer);

        // Progress is reported once, after both cores are refreshed, not per core.
        logAndUpdateProgressMsg(LOG, "Successfully update solr schema.");

        // sort result sets by the id field, with identity as well
        AbstractResultSet.setSortFields(ImmutableList.of(ID, IDENTITY), ID);
    }

    private void updateSchema(String coreName, String schemaFile,
        boolean updateUniqueKey) throws Exception {
        // solrHome comes from the superclass; each core's schema lives under its own conf
        // directory.
        Path schemaPath = Paths.get(solrHome, coreName, "conf", schemaFile);
        Path schemaBakPath =
                Paths.get(solrHome, coreName, "conf", schemaFile + ".bak");
        // Falls back to the .bak copy when the live schema file is missing; a missing .bak as well
        // makes readAllBytes throw.
        Path schemaFilePath =
                schemaPath.toFile().exists() ? schemaPath : schemaBakPath;

        String content = new String(Files.readAllBytes(schemaFilePath),
            Charsets.UTF_8);
        boolean updateFile = false;

        String oldUniqueKey =
                "<uniqueKey>identity</uniqueKey>";
        // Only the relation core passes true, so the element schema keeps identity as its unique
        // key.
        if (updateUniqueKey && content.contains(oldUniqueKey)) {
            updateFile = true;
            content =
                content.replace(oldUniqueKey,
                        "<uniqueKey>id</uniqueKey>");
        }

        String idField =
                "<field name=\"id\" type=\"long\" indexed=\"true\""
                        + " stored=\"true\" multiValued=\"false\"/>";
        // The check keeps reruns harmless: once required="true" is added the old literal no longer
        // matches, so a second run changes nothing and writes nothing.
        if (content.contains(idField)) {
            updateFile = true;
            content =
                content.replace(idField,
                        "<field name=\"id\" type=\"long\" "
                                + "indexed=\"true\" stored=\"true\" "
                                + "multiValued=\"false\" required=\"true\"/>");
        }

        // The write always targets schemaPath, even when the text was read from the .bak file, so
        // an edited backup becomes the live schema; an unchanged backup is not copied back.
        if (updateFile) {
            Files.write(schemaPath, content.getBytes(Charsets.UTF_8));
        }
    }
}

/*
 * Adds an encrypted license format value to every row of the License table as one database upgrade
 * step. It first runs the bundle's "create" statement set. It then reads every row's crux and
 * identifier into a list. For each row it encrypts the text "false" with a CryptHelper built from
 * that row's crux and writes the result to licenseFormat. The "noNulls" statement set runs last,
 * only after every row read has been given a value.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.common.CryptHelper;
import com.seltavio.mailexpress.common.Kit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes its statement sets from the resource bundle of the same name, which is also passed to the
 * superclass.
 */
public class LicenseFormatSetup extends AbstractDatabaseUpgrader
{
    private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.upgrade.LicenseFormatSetup";
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);
    private static final Logger LOG = LoggerFactory.getLogger(LicenseFormatSetup.class);

    private static final String CREATE_STATEMENTS = "create";
    private static final String UPDATE_STATEMENTS = "noNulls";

    public LicenseFormatSetup()
    {
        super(resourceBundle);
    }

    @Override
    boolean performUpgrade() throws SQLException
    {
        executeTypedStatementSet( resourceBundle, CREATE_STATEMENTS, true );

        // All rows are read and the select statement is closed before any update begins, so no
        // update runs while the result set is still open.
        List<License> licenses = getLicenses();

        for ( License license : licenses )
        {
            String encryptedValue = getEncryptValue( license.crux );
            updateLicense( encryptedValue, license.identifier );
        }

        executeTypedStatementSet( resourceBundle, UPDATE_STATEMENTS, true );

        return true;
    }

    /**
     * Builds one License holder per row: column 1 is the crux text and column 2 is the identifier
     * read as a long.
     */
    private List<License> getLicenses() throws SQLException {
        String selectStatement = "SELECT crux, identifier FROM License";
        List<License> licenses = Kit.newArrayList();

        Statement statement = null;
        ResultSet rs = null;

        try
        {
            statement = getConnection().createStatement();
            LOG.debug( "Executing statement: " + selectStatement );
            rs = statement.executeQuery( selectStatement );

            while ( rs.next() )
            {
                licenses.add( new License( rs.getString( 1 ), rs.getLong( 2 ) ) );
            }
        }
        finally
        {
            try
            {
                statement.close();
                rs.close();
            }
            catch ( Exception e )
            {
                // do nothing if we couldn't close these. we're going to bubble up the execution exception if there is one.
            }
        }

        return licenses;
    }

    /**
     * Each row's crux is the key for its own CryptHelper, so the same input "false" gives a
     * separate encrypted value for each license.
     */
    private String getEncryptValue( String crux )
    {
        CryptHelper cruxHelper = new CryptHelper( crux );
        return cruxHelper.encrypt( String.valueOf( false ), "FloatingCountFormat" );
    }

    private void updateLicense( String encryptedLicenseFormat, long identifier ) throws SQLException
    {
        String updateStatement = "UPDATE License SET licenseFormat = ? WHERE identifier = ?";
        PreparedStatement statement = null;
        // Logs the identifier and the encrypted value at info level for each row.
        LOG.info( String.format( "identifier [%s] format [%s]", identifier, encryptedLicenseFormat ) );

        try
        {
            statement = getConnection().prepareStatement( updateStatement );

            statement.setString( 1, encryptedLicenseFormat );
            statement.setLong( 2, identifier );

            LOG.info( "Executing statement: " + updateStatement );
            statement.executeUpdate();
        }
        catch ( SQLException sqlException )
        {
            // The exception is logged and then rethrown, so performUpgrade stops at the first row
            // that fails.
            LOG.error( "SQL exception {}", sqlException.getMessage() );
            throw sqlException;
        }
        finally
        {
            try
            {
                statement.close();
            }
            catch ( Exception e )
            {
                // do nothing if we couldn't close it. we're going to bubble up the execution exception if there is one.
            }
        }
    }

    /**
     * Immutable pair holding one row's crux and identifier between the read and the update.
     */
    private static final class License
    {
        private final String crux;
        private final long identifier;

        private License (String crux, long identifier)
        {
            this.crux = crux;
            this.identifier = identifier;
        }
    }

}

// Stand-in for the archive's corpus-structure library.
package mpi.corpusstructure;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Both databases over JDBC, on the schema of stubs/corpusstructure.sql.
 */
public class CorpusStructureDBImpl implements CorpusStructureDB, ArchiveObjectsDB {
	private static Logger _logger = Logger.getLogger(CorpusStructureDBImpl.class.getName());

	private Connection con;

	/**
	 * @param useCache not used by the stand-in
	 */
	public CorpusStructureDBImpl(String jdbcUrl, boolean useCache, String user, String password) {
		try {
			con = DriverManager.getConnection(jdbcUrl, user, password);
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	public Node getNode(String nodeId) {
		String[] row = nodeRow(nodeId);
		return new Node(row[0], row[1]);
	}

	public String[] getParentNodes(String nodeId) {
		String parent = nodeRow(nodeId)[3];
		return parent == null ? null : new String[] { parent };
	}

	public String[] getDescendants(String nodeId, int type, String format) {
		nodeRow(nodeId);
		String sql = "WITH RECURSIVE d(id) AS (SELECT id FROM corpusstructure.nodes WHERE parent = ?"
				+ " UNION ALL SELECT n.id FROM corpusstructure.nodes n JOIN d ON n.parent = d.id)"
				+ " SELECT n.id FROM corpusstructure.nodes n JOIN d ON n.id = d.id WHERE n.type = ?"
				+ (format == null ? "" : " AND n.format = ?") + " ORDER BY n.id";
		ArrayList ids = new ArrayList();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, nodeId);
			ps.setInt(2, type);
			if (format != null) {
				ps.setString(3, format);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			ps.close();
		} catch (SQLException e) {
			throw failed(e);
		}
		return (String[]) ids.toArray(new String[0]);
	}

	public String getNamePath(String nodeId) {
		String[] row = nodeRow(nodeId);
		String path = row[0];
		while (row[3] != null) {
			row = nodeRow(row[3]);
			path = row[0] + "/" + path;
		}
		return path;
	}

	public AccessInfo getObjectAccessInfo(String nodeId) {
		nodeRow(nodeId);
		ArrayList readers = new ArrayList();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT user_name FROM corpusstructure.readers WHERE node_id = ?");
			ps.setString(1, nodeId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				readers.add(rs.getString(1));
			}
			ps.close();
		} catch (SQLException e) {
			throw failed(e);
		}
		return new AccessInfo(readers);
	}

	public ArchiveURL getObjectURL(String nodeId, int context) {
		try {
			return new ArchiveURL(new URL(nodeRow(nodeId)[2]));
		} catch (MalformedURLException e) {
			throw failed(e);
		}
	}

	public void close() {
		try {
			con.close();
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	/** @return name, format, url and parent of the node */
	private String[] nodeRow(String nodeId) {
		String[] row = null;
		try {
			PreparedStatement ps = con.prepareStatement("SELECT name, format, url, parent FROM corpusstructure.nodes WHERE id = ?");
			ps.setString(1, nodeId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				row = new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
			}
			ps.close();
		} catch (SQLException e) {
			throw failed(e);
		}
		if (row == null) {
			throw new UnknownNodeException(nodeId);
		}
		return row;
	}

	private RuntimeException failed(Exception e) {
		_logger.error("corpus structure database: " + e, e);
		return new RuntimeException(e);
	}
}

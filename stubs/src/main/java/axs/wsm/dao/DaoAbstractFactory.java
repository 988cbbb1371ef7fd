// Stand-in for the host server's (WSM) data access objects: each reads or writes its table of the
// host's database (stubs/wsm-schema.sql) through DBManager.
package axs.wsm.dao;

import axs.wsm.beans.CardFormatBean;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.beans.ImageBean;
import axs.wsm.beans.TransitMultiFlowBean;
import axs.wsm.data.DBManager;
import axs.wsm.data.DataException;
import axs.wsm.data.query.ImageFilter;
import axs.wsm.data.query.TransitMultiFlowFilter;
import axs.wsm.descriptor.LogEvent;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DaoAbstractFactory
{
	private static final ContainerFactory CONTAINER_FACTORY = new ContainerFactory();
	private static final Factory FACTORY = new Factory();

	public static ContainerFactory getContainerfactory()
	{
		return CONTAINER_FACTORY;
	}

	public static Factory getFactory()
	{
		return FACTORY;
	}

	public static class ContainerFactory
	{
		public HrPortalDao hrPortal() { return new HrPortalDao(); }
		public ImageDao image() { return new ImageDao(); }
		public CardFormatDao cardFormat() { return new CardFormatDao(); }
		public TransitMultiFlowDao transitMultiFlow() { return new TransitMultiFlowDao(); }
		public ConfigurationDao configuration() { return new ConfigurationDao(); }
	}

	public static class Factory
	{
		public AuditDao audit() { return new AuditDao(); }
	}

	public static class HrPortalDao
	{
		public Collection<ExtHrPortalBean> readBeanAll() throws RemoteException
		{
			return read("select * from hr_portal order by id", null);
		}

		/** null when there is no row with that id */
		public ExtHrPortalBean readBean(int id) throws RemoteException
		{
			List<ExtHrPortalBean> l = read("select * from hr_portal where id = ?", id);
			return l.isEmpty() ? null : l.get(0);
		}

		private List<ExtHrPortalBean> read(String sql, Integer id) throws RemoteException
		{
			List<ExtHrPortalBean> l = new ArrayList<ExtHrPortalBean>();
			try (Connection c = DBManager.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
				if (id != null)
					st.setInt(1, id);
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					ExtHrPortalBean b = new ExtHrPortalBean();
					b.setId(rs.getInt("id"));
					b.setName(rs.getString("name"));
					b.setProtocol(rs.getInt("protocol"));
					b.setHostName(rs.getString("host_name"));
					b.setHostPort(rs.getInt("host_port"));
					b.setWebAppName(rs.getString("web_app_name"));
					b.setUserName(rs.getString("user_name"));
					b.setPassword(rs.getString("password"));
					b.setEnvironmentcode(rs.getString("environmentcode"));
					b.setFederateERMString(rs.getString("federate_erm_string"));
					b.setProxyEnabled(rs.getBoolean("proxy_enabled"));
					b.setProxyName(rs.getString("proxy_name"));
					b.setProxyPort(rs.getInt("proxy_port"));
					b.setProxyUserName(rs.getString("proxy_user_name"));
					b.setProxyPwd(rs.getString("proxy_pwd"));
					b.setSslPolicyIgnore(rs.getBoolean("ssl_policy_ignore"));
					b.setPlantCode(rs.getString("plant_code"));
					b.setTerminalIdentifier(rs.getString("terminal_identifier"));
					b.setPushTransactionsRelayTimeoutMSec(rs.getInt("push_transactions_relay_timeout_msec"));
					b.setExportTransEnabled(rs.getBoolean("export_trans_enabled"));
					b.setExportTransMinTimeBetweenCall(rs.getInt("export_trans_min_time_between_call"));
					b.setExportTransMaxTransForCall(rs.getInt("export_trans_max_trans_for_call"));
					b.setExportTransMaxTimeBetweenCall(rs.getInt("export_trans_max_time_between_call"));
					b.setExportTransWithSec(rs.getBoolean("export_trans_with_sec"));
					b.setTerminalPolicy(rs.getInt("terminal_policy"));
					l.add(b);
				}
			}
			catch (SQLException | DataException e) {
				throw new RemoteException("Cannot read hr_portal", e);
			}
			return l;
		}
	}

	public static class ImageDao
	{
		/** Images of the filter's type and subtype updated (or, never updated, inserted) after its time, by id, one page. */
		public Collection<ImageBean> readBean(ImageFilter f) throws RemoteException
		{
			List<ImageBean> l = new ArrayList<ImageBean>();
			String sql = "select * from image where image_type = ? and image_subtype = ?"
					+ " and coalesce(log_update, log_insert) > ? order by id offset ? limit ?";
			try (Connection c = DBManager.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
				st.setShort(1, f.getImageType());
				st.setShort(2, f.getImageSubtype());
				st.setTimestamp(3, f.getLogLastUpdate());
				st.setInt(4, f.getOrderOffset());
				st.setInt(5, f.getOrderLimit());
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					ImageBean b = new ImageBean();
					b.setId(rs.getInt("id"));
					b.setImageType(rs.getShort("image_type"));
					b.setImageSubtype(rs.getShort("image_subtype"));
					b.setBlob(rs.getBytes("blob"));
					b.setLogInsert(rs.getTimestamp("log_insert"));
					b.setLogUpdate(rs.getTimestamp("log_update"));
					l.add(b);
				}
			}
			catch (SQLException | DataException e) {
				throw new RemoteException("Cannot read image", e);
			}
			return l;
		}
	}

	public static class CardFormatDao
	{
		public Collection<CardFormatBean> readBeanAll() throws DataException
		{
			List<CardFormatBean> l = new ArrayList<CardFormatBean>();
			try (Connection c = DBManager.getConnection(); PreparedStatement st = c.prepareStatement("select name, id_system_hr from card_format")) {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					CardFormatBean b = new CardFormatBean();
					b.setName(rs.getString("name"));
					b.setIdSystemHr(rs.getString("id_system_hr"));
					l.add(b);
				}
			}
			catch (SQLException e) {
				throw new DataException("Cannot read card_format", e);
			}
			return l;
		}
	}

	public static class TransitMultiFlowDao
	{
		public Collection<TransitMultiFlowBean> readBean(TransitMultiFlowFilter f) throws DataException
		{
			List<TransitMultiFlowBean> l = new ArrayList<TransitMultiFlowBean>();
			String sql = "select flow_num, flow_type, enable from transit_multi_flow where flow_type = ? and enable = ? order by flow_num";
			try (Connection c = DBManager.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
				st.setShort(1, f.getFlowType());
				st.setBoolean(2, f.isEnable());
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					TransitMultiFlowBean b = new TransitMultiFlowBean();
					b.setFlowNum(rs.getInt("flow_num"));
					b.setFlowType(rs.getByte("flow_type"));
					b.setEnable(rs.getBoolean("enable"));
					l.add(b);
				}
			}
			catch (SQLException e) {
				throw new DataException("Cannot read transit_multi_flow", e);
			}
			return l;
		}
	}

	public static class ConfigurationDao
	{
		/** null when there is no configuration with that name */
		public ConfigurationBean readBean(String name) throws DataException
		{
			try (Connection c = DBManager.getConnection();
					PreparedStatement st = c.prepareStatement("select name, tag, contents from configuration where name = ?")) {
				st.setString(1, name);
				ResultSet rs = st.executeQuery();
				if (!rs.next())
					return null;
				return new ConfigurationBean(rs.getString("name"), rs.getString("tag"), rs.getString("contents"));
			}
			catch (SQLException e) {
				throw new DataException("Cannot read configuration " + name, e);
			}
		}

		/** Updates the row with the bean's name, or inserts it. */
		public void writeBean(ConfigurationBean bean) throws DataException
		{
			try (Connection c = DBManager.getConnection();
					PreparedStatement up = c.prepareStatement("update configuration set tag = ?, contents = ? where name = ?")) {
				up.setString(1, bean.getTag());
				up.setString(2, bean.getContents());
				up.setString(3, bean.getName());
				if (up.executeUpdate() == 0) {
					try (PreparedStatement ins = c.prepareStatement("insert into configuration (name, tag, contents) values (?, ?, ?)")) {
						ins.setString(1, bean.getName());
						ins.setString(2, bean.getTag());
						ins.setString(3, bean.getContents());
						ins.executeUpdate();
					}
				}
			}
			catch (SQLException e) {
				throw new DataException("Cannot write configuration " + bean.getName(), e);
			}
		}
	}

	public static class AuditDao
	{
		/** user and host: who wrote the event; the callers pass null and they are not kept. */
		public void write(LogEvent event, String user, String host) throws DataException
		{
			String sql = "insert into audit_log (event_code, object, object_type, description, payload) values (?, ?, ?, ?, ?)";
			try (Connection c = DBManager.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
				st.setShort(1, event.getCode());
				st.setString(2, event.getObject());
				st.setInt(3, event.getObjectType());
				st.setString(4, event.getDescription());
				st.setBytes(5, event.getPayload());
				st.executeUpdate();
			}
			catch (SQLException e) {
				throw new DataException("Cannot write audit_log", e);
			}
		}
	}
}

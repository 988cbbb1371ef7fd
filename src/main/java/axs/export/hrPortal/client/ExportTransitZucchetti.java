/*
 * Collects pending badge transactions for the single enabled flow of type 0 and pushes them to the
 * usws_fwbztsendstamps web service. sendTransactions drives each run: it checks the object
 * configuration and the federated version, reads rows with readView, waits for a full batch or the
 * check in memCheckTime, and sends through manageTransitToSend and sendTransit. ArrayTransit turns
 * rows (one TransInfo each) into one or two JSON stamp entries, as chosen by StampTypePolicy. Only
 * after the service replies with status "OK" does cleanMultiFlow mark the sent ids exported. The
 * static cardFormat map is filled by initCardFormatMap and read by TransInfo.getIdSystemHr.
 */
package axs.export.hrPortal.client;

import axs.export.hrPortal.daemon.DaemonExportTransitTask;
import axs.util.CloneUtils;
import axs.util.StringUtils;
import axs.util.classloader.ClassUtils;
import axs.utilities.proxy.AxsIgnoreSslCertificate;
import axs.web.jackson.Jackson;
import axs.wsm.beans.CardFormatBean;
import axs.wsm.beans.ExtHrPortalBean;
import axs.wsm.beans.TransitMultiFlowBean;
import axs.wsm.controller.hr.HrPortalConnection;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.data.DBManager;
import axs.wsm.data.DataException;
import axs.wsm.data.query.TransitMultiFlowFilter;
import axs.wsm.field.update.WsmSettings;
import axs.wsm.util.HrPortalStatusUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsWS;
import localhost.ws.usws_fwbztsendstamps.UswsFwbztsendstampsWSService;

import org.apache.log4j.Logger;

public class ExportTransitZucchetti {
	/**
	 * Codes written into each entry's "stamp_type" field; incrCounter also uses them to choose
	 * which counter to increase.
	 */
	private static final String STAMP_TYPE_CANTEEN = "M";
	private static final String STAMP_TYPE_PRESENCE = "P";
	private final Logger logger = Logger.getLogger("ExportTransitZucchetti");
	private final ExtHrPortalBean hrBean;
	private final TransitMultiFlowBean multiFlowBean;
	/**
	 * Values compared with bean.getTerminalPolicy() in TransInfo.getTerminal to choose what goes
	 * into "idstation".
	 */
	private static final int NO_TERMINAL = 0;
	private static final int TERMINAL_NAME = 1;
	private static final int TERMINAL_ACRONYM = 2;

	/**
	 * Maps a card format name to its HR system id. It is static so the static nested TransInfo can
	 * read it.
	 */
	private static Map<String, String> cardFormat = new HashMap<String, String>();

	public ExportTransitZucchetti(ExtHrPortalBean hrBean) throws DataException {
		this.hrBean = hrBean;
		multiFlowBean = getMultiFlowBean();
	}

	/**
	 * Iterables.getOnlyElement throws unless exactly one enabled flow of type 0 exists, so
	 * building this class fails in any other case.
	 */
	private TransitMultiFlowBean getMultiFlowBean() throws DataException {
		TransitMultiFlowFilter transitFlowFilter = new TransitMultiFlowFilter();
		transitFlowFilter.setFlowType((byte) 0);
		transitFlowFilter.setEnable(true);
		return (TransitMultiFlowBean) Iterables.getOnlyElement(DaoAbstractFactory.getContainerfactory().transitMultiFlow().readBean(transitFlowFilter));
	}

	/**
	 * Returns true only when a batch was sent and accepted. Every exception is logged and turned
	 * into false, so the daemon caller never sees one.
	 */
	public boolean sendTransactions(DaemonExportTransitTask.MemCheckTime memCheckTime) {

		try{
			//Check configuration of system
			boolean hrObjectOk = HrPortalStatusUtils.checkObjectConfigurator(hrBean.getId(), null);

			if (hrObjectOk) {

				boolean oldExportTransit = isOldExportTransit();
				if (oldExportTransit) {
					logger.error("-------- IT IS NOT NEW EXPORT TRANSIT -------------");
					return false;
				}

				ArrayTransit transit = readView();
				if (transit.jsonLength() == 0) {
					logger.info("-------- Exit Export : there is no transaction -------------");
					return false;
				}

				int exportTransMaxTransForCall = hrBean.getExportTransMaxTransForCall();
				// A partial batch is held back while makeCheck returns true. Example: with a limit
				// of 50 and 30 rows read, nothing is sent until makeCheck returns false. With 50
				// entries the batch goes out at once.
				if ((transit.jsonLength() < exportTransMaxTransForCall) && (memCheckTime.makeCheck(hrBean.getExportTransMaxTimeBetweenCall()))) {
					logger.info("-------- Exit Export : transaction number(=" + transit.jsonLength() + ") is lesser than limit(=" + exportTransMaxTransForCall + ") -------------");
					return false;
				}

				boolean sent = manageTransitToSend(transit);
				if (sent) {
					// The time is reset only after a successful send, so a failed send does not
					// delay the next attempt.
					memCheckTime.setLastCheckTime();
				}


				return sent;

			}else{
				logger.debug("HR Portal Object is not reachable. Can't send transaction via ws to HrPortal");
				return false;
			}

		}catch (Exception ex) {
			logger.error("Impossibile portare a compimento la sessione http", ex);
			return false;
		}

	}

	/**
	 * Rebuilds the name-to-id map from every card format bean. If the read fails, the map stays
	 * empty and getIdSystemHr returns "" for every row.
	 */
	private void initCardFormatMap() {
		cardFormat = new HashMap<String, String>();
		try {
			Collection<CardFormatBean> formatSystemHrCollection = DaoAbstractFactory.getContainerfactory()
					.cardFormat().readBeanAll();
			for (CardFormatBean formatSystemHr: formatSystemHrCollection) {
				cardFormat.put(formatSystemHr.getName(), formatSystemHr.getIdSystemHr());
			}
		} catch (DataException ex) {
			logger.error(ex, ex);
		}
	}

	/**
	 * The federated version string from the HR portal settings decides which export path applies.
	 * Only a version above 80000 counts as the new path.
	 */
	private boolean isOldExportTransit() {
		ExtHrPortalBean hrPortalObjectSettings = HrPortalConnection.getHrPortalObjectSettings(null);
		logger.info("HR_PORTAL APPLICATION LIST =" + hrPortalObjectSettings.getFederateERMString());

		boolean newSendTransitMethod = isNewSendTransitMethod(hrPortalObjectSettings.getFederateERMString());

		if (newSendTransitMethod) {
			return false;
		}

		return true;
	}

	/**
	 * Example: "80000" gives false, "80001" gives true, and a value that is not a number such as
	 * "abc" is logged and gives false.
	 */
	private boolean isNewSendTransitMethod(String federateAnswer) {
		try {
			int federateVersion = Integer.parseInt(federateAnswer);
			if (federateVersion <= 80000) {
				return false;
			}
			return true;
		}catch (Exception e) {
			logger.error("Impossible to translate federate answer", e);
			return false;
		}

	}


	/**
	 * Writes a start audit event, then either a finished event carrying the totals from
	 * getResultPayload or a failed event.
	 */
	private boolean manageTransitToSend(ArrayTransit transit) throws IOException {
		ExportTransitZucchettiLogEvent log = new ExportTransitZucchettiLogEvent(hrBean);

		log.auditLog("HrPortal.ExportTransaction.start");
		if (sendTransit(transit)) {
			log.auditLog("HrPortal.ExportTransaction.finished", transit.getResultPayload());
			return true;

		}else {
			log.auditLog("HrPortal.ExportTransaction.failed");
			logger.debug("Impossible to send transactions");
			return false;
		}
	}




	private boolean sendTransit(ArrayTransit transit) {
		if ((transit == null) || (transit.jsonLength() == 0)) {
			logger.error("Can't send file, list of transaction is empty");
			return false;
		}

		// The endpoint URL is built from the bean's connection settings for the service name
		// "usws_fwbztsendstamps".
		String targetEndPoint = HrPortalConnection.getUrlToCallString(hrBean, "usws_fwbztsendstamps");
		logger.debug("SendTransit Client - sendTransit() has been called. Target EndPoint = " + targetEndPoint);

		try {
			// The local WSDL resource only describes the service. The real address is set in the
			// request context below.
			URL wsdl_file = ClassUtils.getResource("usws_fwbztsendstamps.wsdl");

			// The proxy is set up before the service and port objects are created.
			hrBean.configureProxy( targetEndPoint,  logger);

			QName serviceQName = new QName("http://usws_fwbztsendstamps.ws.localhost/", "usws_fwbztsendstampsWSService");
			UswsFwbztsendstampsWSService service = new UswsFwbztsendstampsWSService(wsdl_file, serviceQName);
			UswsFwbztsendstampsWS service_port = service.getUswsFwbztsendstampsWSPort();


			BindingProvider bp = (BindingProvider)service_port;
			Map<String, Object> req_ctx = bp.getRequestContext();
			// Overrides the address given in the WSDL, so calls go to the configured portal.
			req_ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, targetEndPoint);

			// Applies the bean's push-transactions relay timeout, in milliseconds, to this port's
			// requests.
			hrBean.configurationRequestContext( bp, hrBean.getPushTransactionsRelayTimeoutMSec() );


			if ( hrBean.isSslPolicyIgnore() ) {
				logger.debug("Ignore Ssl");
				AxsIgnoreSslCertificate.ingoreSslCertificate();
			}

			String companyCode = hrBean.getEnvironmentcode();
			String password = hrBean.getPassword();
			String userName = hrBean.getUserName();
			String termIdentifier = hrBean.getTerminalIdentifier();
			String plantCode = hrBean.getPlantCode();


			logger.debug("usws_fwbztsendstamps header[" +
							"userName = " + userName + "," +
							"company = " + companyCode + "," +
							"termIdentifier = " + termIdentifier + "," +
							"plantCode = " + plantCode + "]");

			String stamps = transit.buildJsonTransitMessage();
			logger.debug("Sent the stamps:" + stamps);

			if (StringUtils.isEmptyString(stamps)) { //This really should never happen if the above message is printed on log
				logger.error("Can't send file. Stamps is empty");
				return false;

			} else {
				// The credentials, company, terminal and plant codes are passed as plain
				// arguments, with the JSON batch as the last argument.
				String result = service_port.uswsFwbztsendstampsRun(userName, password, companyCode, termIdentifier, plantCode, stamps);
				logger.debug("Sent via WEBSERVICE Result= " + result);

				boolean resultCheck = checkResult(result);
				if (resultCheck) {
					logger.debug("Transit sent");
					// Ids are marked exported only after an "OK" reply. After any other reply or
					// an exception they stay unexported and are read again on the next run.
					cleanMultiFlow(transit.transIdList);
					return true;

				}else {
					logger.error("Send transit is failed !!");
					return false;
				}
			}

		} catch(Exception e) {
			logger.error("Send Transit WebServices error = " + e.getMessage(), e);
			return false;
		}

	}


	/**
	 * Parses the reply as JSON and compares its "status" field with "OK", ignoring case. When the
	 * reply cannot be parsed or has no "status" field, the exception is logged and false is
	 * returned.
	 */
	private boolean checkResult(String result) {
		try {
			ObjectMapper mapper = Jackson.newMapper();
			JsonNode readTree = mapper.readTree(result);
			JsonNode jsonNode = readTree.get("status");
			return "OK".equalsIgnoreCase(jsonNode.asText());
		}catch (Exception e) {
			logger.error("Error while checkResult " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Marks each id exported within the current flow. The "exported = false" condition leaves rows
	 * that are already exported unchanged. Failures are only logged, so a batch the service
	 * accepted can stay unexported.
	 */
	private void cleanMultiFlow(List<Integer> transIdList) {
		Connection conn = DBManager.getConnection();
		if (conn == null) {
			logger.error("Failed to update transaction sent !!");
			return;
		}

		PreparedStatement st = null;
		try {
			String exportTransactionFlowTableName = "export_transaction_flows";
			String transactionTableName = "transaction";

			if (DBManager.isSQLServer()) {
				transactionTableName = '[' + transactionTableName + ']';
			}

			String uQuery = "UPDATE " + exportTransactionFlowTableName + " SET exported = ?, elaboration_date = ? WHERE flow_num = ? AND exported = ? AND trans_id = ?";
			logger.debug("cleanMultiFlow query=" + uQuery);

			st = conn.prepareStatement(uQuery);

			// One timestamp is shared by every row updated in this call.
			Timestamp now = new Timestamp(System.currentTimeMillis());

			for (Integer transId : transIdList) {
				// SQL Server and Oracle receive the flag as 1 or 0. Other databases receive a JDBC
				// boolean.
				if (DBManager.isSQLServer() || DBManager.isOracleSQL()) {
					st.setInt(1, 1);

				}else {
					st.setBoolean(1, true);
				}

				st.setTimestamp(2, now);
				st.setInt(3, multiFlowBean.getFlowNum());
				if (DBManager.isSQLServer() || DBManager.isOracleSQL()) {
					st.setInt(4, 0);

				}else {
					st.setBoolean(4, false);
				}
				st.setInt(5, transId);
				st.executeUpdate();

				logger.debug("Updated record with trans id = " + transId);
			}

		} catch (SQLException ex) {
			logger.error(ex.getMessage(), ex);

		}finally{
			try {
				if (st != null) { st.close(); }
				if (conn != null) { conn.close(); }

			} catch (SQLException ex) {
				logger.warn("Exception while closing database cursors" + ex.getMessage());
			}
		}
	}


	/**
	 * The ArrayTransit returned holds at most getExportTransMaxTransForCall() JSON entries. When
	 * no connection is available the result is null.
	 */
	private ArrayTransit readView() {
		Connection conn = DBManager.getConnection();
		if (conn == null) {
			logger.error("readView - Connection is null !!");
			return null;
		}

		ArrayTransit transit = new ArrayTransit(hrBean);
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String query = "SELECT * FROM export_transaction_flow_view WHERE flow_num = ?";

			st = conn.prepareStatement(query);
			st.setInt(1, multiFlowBean.getFlowNum());

			// Read only the right amount of data by setting MaxRows
			st.setMaxRows( hrBean.getExportTransMaxTransForCall()  );
			// setMaxRows limits the rows fetched, and addResultSet separately limits the entries,
			// because a row may produce two.
			logger.debug("readView Query [" + query + "]");

			logger.debug("Applying query...");

			rs = st.executeQuery();
			boolean process = true;
			// The loop stops as soon as addResultSet reports that a row would not fit. That row is
			// left for a later run.
			while (rs.next() && process) {
				// The card format map is loaded again from the database before each row is
				// converted.
				initCardFormatMap();
				process = transit.addResultSet(rs);
			}


		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);

		}finally {
			try {
				if (rs != null) { rs.close(); }
				if (st != null) { st.close(); }
				if (conn != null) { conn.close(); }
			} catch (SQLException ex) {
				logger.warn("Exception while closing database cursors" + ex.getMessage());
			}
		}

		return transit;
	}


	/**
	 * Builds one web service batch. The array list holds the JSON entries, and transIdList holds
	 * the ids to mark exported. These differ in size when a row yields two entries or none.
	 */
	private static class ArrayTransit {
		private final List<Integer> transIdList = new ArrayList<Integer>();
		private final List<Map> array = new ArrayList<Map>();
		private final ExtHrPortalBean bean;
		private int rowId = 0;

		private int countPres = 0;
		private int countMensa = 0;

		public ArrayTransit(ExtHrPortalBean bean) {
			this.bean = bean;
		}

		private int jsonLength() {
			return array.size();
		}

		/**
		 * add 1 or 2 element in json array
		 * @param rs 
		 * @return true if all element was added in json array
		 */
		public boolean addResultSet(ResultSet rs) throws Exception {
			// Example with a limit of 10 and 9 entries already held: a canteen-only row fits
			// (9+1), but a BOTH row would reach 11, so it is rejected and false ends the read
			// loop. A NOTHING row adds no entry and no id, so it is never marked exported.
			TransInfo transInfo = new TransInfo(rs, this.bean);
			StampTypePolicy policy = StampTypePolicy.getPolicy(transInfo.getStampType());
			switch (policy) {
			case WIN_CANTEEN:
				if (checkAddingTransit(1)) {
					return false;
				}
				//one element
				addTransit(transInfo, STAMP_TYPE_CANTEEN);
				transIdList.add(transInfo.getTransId());
				break;

			case WIN_PRESENCE:
				if (checkAddingTransit(1)) {
					return false;
				}
				//one element
				addTransit(transInfo, STAMP_TYPE_PRESENCE);
				transIdList.add(transInfo.getTransId());
				break;

			case BOTH:
				//two elements
				if (checkAddingTransit(2)) {
					return false;
				}
				addTransit(transInfo, STAMP_TYPE_CANTEEN);
				addTransit(transInfo, STAMP_TYPE_PRESENCE);
				transIdList.add(transInfo.getTransId());
				break;
			case NOTHING:
			default:
				break;
			}

			return true;
		}

		/**
		 * True means adding i entries would exceed the per-call limit.
		 */
		private boolean checkAddingTransit(int i) {
			return jsonLength() + i > bean.getExportTransMaxTransForCall();
		}

		/**
		 * Serialized totals for the audit event. TOT_TRANS counts transactions, while TOT_CANTEEN
		 * and TOT_PRES count JSON entries of each type.
		 */
		private byte[] getResultPayload() {
			return CloneUtils.serialize2byteArray(ImmutableMap.of("TOT_TRANS", transIdList.size(), "TOT_CANTEEN", countMensa, "TOT_PRES", countPres));
		}

		/**
		 * Wraps the entries as {"stamps": [...]}, the JSON text sent as the service's last
		 * argument.
		 */
		private String buildJsonTransitMessage() throws JsonProcessingException {
			Map map = new HashMap();
			map.put("stamps", array);

			return Jackson.newMapper().writeValueAsString(map);
		}

		private void addTransit(TransInfo transInfo, String stampTypeCode) {
			incrCounter(transInfo, stampTypeCode);
			// rowId is increased before use, so numbering starts at 1 and runs across the batch,
			// including both entries of a BOTH row.
			array.add(transInfo.getJsonItem(stampTypeCode, ++rowId));
		}

		private void incrCounter(TransInfo transInfo, String stampTypeCode) {
			if (STAMP_TYPE_CANTEEN.equalsIgnoreCase(stampTypeCode)) {
				++countMensa;

			}else if (STAMP_TYPE_PRESENCE.equalsIgnoreCase(stampTypeCode)) {
				++countPres;
			}
		}

	}


	/**
	 * Copies one row of export_transaction_flow_view into the values of a JSON stamp entry.
	 */
	private static class TransInfo {
		private final int transId;
		private final StampType stampType;
		private final String idSystem;
		private final String idTicket;
		private final String idSubcompany;
		private final String idSubject;         //set only from user_subject in DB
		private final String idCompany;
		private final String idEmploy;
		private final String idType;
		private final Date dateTime;
		private final String direction;
		private final String cause;
		private final String idStation;
		private boolean useSeconds;

		private TransInfo(ResultSet rs, ExtHrPortalBean bean) throws DataException, SQLException {
			this(rs, bean.isExportTransWithSec(), bean.getTerminalPolicy());
		}

		private TransInfo(ResultSet rs, boolean useSeconds, int terminalPolicy) throws DataException, SQLException {
			this.transId = rs.getInt("id");
			this.stampType = getStampType(rs);
			this.idSystem = getIdSystemHr(rs);
			this.idTicket = rs.getString("card_code");
			this.idSubcompany = defineString(rs, "idsubcompany");
			this.idSubject = defineString(rs, "user_subject");
			this.idCompany = defineString(rs, "idcompany");
			this.idEmploy = defineString(rs, "idemploy");
			this.dateTime = rs.getTimestamp( "event_timestamp" );
			this.direction = getDirection(rs);
			// getInt returns 0 for a SQL NULL, so a missing reason is sent as "0".
			this.cause = Integer.toString(rs.getInt("reason_code"));
			// Must run after the four identifier fields are set, because getIdType reads them.
			this.idType = getIdType();
			this.useSeconds = useSeconds;
			this.idStation = getTerminal(rs, terminalPolicy);
		}

		/**
		 * When StringUtils.isEmptyString reports the column empty, "" is stored instead, so
		 * getIdType and the JSON entry get one uniform empty value.
		 */
		private static String defineString(ResultSet rs, String columnName) throws SQLException {
			String value = rs.getString(columnName);
			value = StringUtils.isEmptyString(value)? "" : value;
			return value;
		}

		/**
		 * Returns "B" when the subcompany, subject, company and employee ids are all empty, and
		 * "A" when any one of them is set.
		 */
		private String getIdType() {
			if (StringUtils.isEmptyString(this.idSubcompany) &&
				StringUtils.isEmptyString(this.idSubject) &&
				StringUtils.isEmptyString(this.idCompany) &&
				StringUtils.isEmptyString(this.idEmploy)) {

				return "B";

			}else{
				return "A";
			}
		}

		/**
		 * Looks up card_format_name in the shared map. A missing map, an unknown name or any error
		 * gives "".
		 */
		private String getIdSystemHr(ResultSet rs) throws SQLException, DataException {

			try {
				if (cardFormat == null) {
					return "";
				}

				String idSystem = cardFormat.get(rs.getString("card_format_name"));
				if (idSystem == null) {
					return "";
				}

				return idSystem;

			}catch (Exception e) {
				return "";
			}
		}

		private StampType getStampType(ResultSet rs) throws SQLException {
			StampType stampType = new StampType();
			stampType.canteen = rs.getBoolean("transaction_canteen");
			stampType.presence = rs.getBoolean("transaction_ta");
			return stampType;
		}

		private String getDirection(ResultSet rs) throws SQLException {
			boolean isEntry = rs.getBoolean( "entry" );
			// Entry gives "E", and anything else, including a NULL column read as false, gives
			// "U".
			return isEntry ? "E" : "U";
		}

		/**
		 * Policy 0 gives "", 1 gives the terminal name, 2 gives the terminal acronym, and any
		 * other value gives "".
		 */
		private String getTerminal(ResultSet rs, int terminalPolicy) throws SQLException {

			if (terminalPolicy == NO_TERMINAL) {
				return "";

			}else if (terminalPolicy == TERMINAL_NAME) {
				return rs.getString("terminal_name");

			}else if (terminalPolicy == TERMINAL_ACRONYM) {
				return rs.getString("terminal_acronym");
			}

			return "";
		}

		public int getTransId() {
			return transId;
		}

		public String getDate() {
			// A new SimpleDateFormat is created on each call, because the class is not
			// thread-safe.
			return new SimpleDateFormat( "yyyy-MM-dd" ).format( this.dateTime );
		}

		public String getTime() {
			// Example: an event at 08:05:30 becomes "08:05:30" when the bean exports seconds and
			// "08:05" when it does not.
			String pattern = useSeconds ? "HH:mm:ss" :"HH:mm" ;
			return new SimpleDateFormat( pattern ).format( this.dateTime );
		}

		private StampType getStampType() {
			return stampType;
		}

		/**
		 * Builds one entry of the "stamps" array. The same TransInfo yields identical entries
		 * apart from stamp_type and row_id, which is how a BOTH row produces a canteen entry and a
		 * presence entry.
		 */
		private Map<String, Object> getJsonItem(String stampTypeCode, Integer rowId) {
			Map map = new HashMap<String, Object>();
			map.put("row_id", rowId);
			map.put("id_type", idType);
			map.put("stamp_type", stampTypeCode);
			map.put("idsystem", idSystem);
			map.put("idticket", idTicket);
			map.put("idsubcomp", idSubcompany);
			map.put("idsubject", idSubject);
			map.put("idcompany", idCompany);
			map.put("idemploy", idEmploy);
			map.put("date", getDate());
			map.put("time", getTime());
			map.put("coordinates", "");
			map.put("direction", direction);
			map.put("cause", cause);
			map.put("idstation", idStation);
			map.put("datetime_validated", true);
			return map;
		}

	}

	/**
	 * The canteen and time-attendance flags of one row; both may be set.
	 */
	private static class StampType{
		private boolean canteen;
		private boolean presence;
	}

	private enum StampTypePolicy {
		WIN_CANTEEN,
		WIN_PRESENCE,
		BOTH,
		NOTHING
		;

		/**
		 * With both flags set, setting 1 selects presence, 2 selects both, and any other value
		 * selects canteen. With one flag set, that type wins. With neither set, the result is
		 * NOTHING and the row is skipped.
		 */
		public static StampTypePolicy getPolicy(StampType stampType) {
			if (stampType.canteen && stampType.presence ) {
				//both flags set: the configured policy decides
				switch (WsmSettings.getZucchettiExportTransitSavingTransitTypePolicy()) {
				case 1:
					return StampTypePolicy.WIN_PRESENCE;
				case 2:
					return StampTypePolicy.BOTH;
				default:
					return StampTypePolicy.WIN_CANTEEN;
				}
			}else if ( stampType.canteen ) {
				return StampTypePolicy.WIN_CANTEEN;

			}else if ( stampType.presence ) {
				return StampTypePolicy.WIN_PRESENCE;
			}

			return StampTypePolicy.NOTHING;
		}
	}


}

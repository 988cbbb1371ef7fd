-- Stand-in for the host server's (WSM) database: the tables the export module reads and writes,
-- in their plainest form. Re-runnable: psql -h 127.0.0.1 -U postgres -d test -f stubs/wsm-schema.sql

-- Transactions (transits) recorded by the host.
CREATE TABLE IF NOT EXISTS transaction (
	id serial PRIMARY KEY,
	user_id integer,
	user_identifier text,
	site_id integer,
	entry boolean,
	arrival_zone_id integer,
	departure_zone_id integer,
	event_timestamp timestamp,
	transaction_performed boolean DEFAULT true,
	transaction_ta boolean DEFAULT false,
	transaction_canteen boolean DEFAULT false,
	reason_code integer,
	card_code text,
	card_format_name text,
	terminal_name text,
	terminal_acronym text,
	transit_type text
);

-- Queue of transactions to export (id of a transaction), and the filters' exported marks.
CREATE TABLE IF NOT EXISTS export_transaction_queue (
	id integer PRIMARY KEY,
	exported boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS transaction_exported (
	id integer PRIMARY KEY,
	exported boolean NOT NULL DEFAULT false
);

-- Export state of a transaction per flow (transit_multi_flow).
CREATE TABLE IF NOT EXISTS export_transaction_flows (
	trans_id integer NOT NULL,
	flow_num integer NOT NULL,
	exported boolean NOT NULL DEFAULT false,
	elaboration_date timestamp,
	PRIMARY KEY (trans_id, flow_num)
);

-- Minutes needed to go from one site to another.
CREATE TABLE IF NOT EXISTS site_transit_time (
	from_site integer NOT NULL,
	to_site integer NOT NULL,
	minutes integer NOT NULL,
	PRIMARY KEY (from_site, to_site)
);

-- The host's configurations: properties text under a name, with a tag saying what it configures.
CREATE TABLE IF NOT EXISTS configuration (
	name text PRIMARY KEY,
	tag text,
	contents text
);

-- HR portal objects: protocol 1 is https, other values http; terminal_policy 0 none, 1 name, 2 acronym;
-- times between calls in seconds.
CREATE TABLE IF NOT EXISTS hr_portal (
	id serial PRIMARY KEY,
	name text,
	enabled boolean NOT NULL DEFAULT true,
	protocol integer NOT NULL DEFAULT 0,
	host_name text,
	host_port integer,
	web_app_name text,
	user_name text,
	password text,
	environmentcode text,
	plant_code text,
	terminal_identifier text,
	federate_erm_string text,
	proxy_enabled boolean NOT NULL DEFAULT false,
	proxy_name text,
	proxy_port integer,
	proxy_user_name text,
	proxy_pwd text,
	ssl_policy_ignore boolean NOT NULL DEFAULT false,
	push_transactions_relay_timeout_msec integer NOT NULL DEFAULT 10000,
	export_trans_enabled boolean NOT NULL DEFAULT false,
	export_trans_min_time_between_call integer NOT NULL DEFAULT 60,
	export_trans_max_trans_for_call integer NOT NULL DEFAULT 100,
	export_trans_max_time_between_call integer NOT NULL DEFAULT 600,
	export_trans_with_sec boolean NOT NULL DEFAULT false,
	terminal_policy integer NOT NULL DEFAULT 0
);

-- Images: image_type 28 internal user, 29 external user; subtype 1 the user's photo.
CREATE TABLE IF NOT EXISTS image (
	id serial PRIMARY KEY,
	image_type smallint,
	image_subtype smallint,
	blob bytea,
	log_insert timestamp DEFAULT now(),
	log_update timestamp
);

CREATE TABLE IF NOT EXISTS internal_user (
	id serial PRIMARY KEY,
	identifier text,
	lastname text,
	firstname text,
	image_id integer,
	id_sub_comp text,
	user_subject text,
	id_company text,
	id_employ text
);

CREATE TABLE IF NOT EXISTS external_user (
	id serial PRIMARY KEY,
	identifier text,
	lastname text,
	firstname text,
	image_id integer,
	id_sub_comp text,
	user_subject text,
	id_company text,
	id_employ text
);

CREATE TABLE IF NOT EXISTS card_format (
	name text PRIMARY KEY,
	id_system_hr text
);

CREATE TABLE IF NOT EXISTS transit_multi_flow (
	flow_num integer PRIMARY KEY,
	flow_type smallint NOT NULL DEFAULT 0,
	enable boolean NOT NULL DEFAULT true
);

CREATE TABLE IF NOT EXISTS audit_log (
	id serial PRIMARY KEY,
	event_time timestamp NOT NULL DEFAULT now(),
	event_code smallint,
	object text,
	object_type integer,
	description text,
	payload bytea
);

-- Transactions of each flow not yet exported, with the internal user's HR ids.
CREATE OR REPLACE VIEW export_transaction_flow_view AS
	SELECT t.id, f.flow_num, t.user_id, t.user_identifier, t.event_timestamp, t.entry, t.reason_code,
		t.transaction_ta, t.transaction_canteen, t.card_code, t.card_format_name, t.terminal_name,
		t.terminal_acronym, u.id_sub_comp AS idsubcompany, u.user_subject, u.id_company AS idcompany,
		u.id_employ AS idemploy
	FROM export_transaction_flows f
	JOIN transaction t ON t.id = f.trans_id
	LEFT JOIN internal_user u ON u.id = t.user_id
	WHERE f.exported = false AND (t.transaction_ta OR t.transaction_canteen);

-- Transactions in the layout the database transfer reads (HrtbTransit: axsdb_userid, siteid,
-- sitename, fltowards 1 for an entry, anjustif the reason, antime HHmmss), with the transfer's
-- exported mark (transaction_exported, where the transfer-time filter marks its pairs).
CREATE OR REPLACE VIEW export_transaction_hrtb_view AS
	SELECT t.id, t.user_id AS axsdb_userid, t.user_identifier AS identifier, t.site_id AS siteid,
		NULL::text AS sitename, t.event_timestamp, CASE WHEN t.entry THEN 1 ELSE 0 END AS fltowards,
		t.reason_code::text AS anjustif, to_char(t.event_timestamp, 'HH24MISS') AS antime, q.exported
	FROM transaction t
	JOIN transaction_exported q ON q.id = t.id;

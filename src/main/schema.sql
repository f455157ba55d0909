-- Local database shipped as the asset nines_package_management.sqlite. DatabaseHelper reads
-- these tables by column position, so the column order matters.
CREATE TABLE package (record_id INTEGER PRIMARY KEY AUTOINCREMENT, package_id TEXT,
    resident_id TEXT, unit_id TEXT, carrier TEXT, is_urgent INTEGER DEFAULT 0,
    is_heavy INTEGER DEFAULT 0, is_perishable INTEGER DEFAULT 0, is_fragile INTEGER DEFAULT 0,
    comments TEXT, timestamp TEXT, pkgrid TEXT, is_sent_to_server INTEGER DEFAULT 0,
    is_deleted INTEGER DEFAULT 0, contact_id TEXT, local_sessionid TEXT,
    is_notification_sent INTEGER DEFAULT 0, server_sessionid TEXT);
CREATE TABLE admin (record_id INTEGER PRIMARY KEY AUTOINCREMENT, admin_id TEXT, username TEXT,
    fullname TEXT, password TEXT);
CREATE TABLE printer (record_id INTEGER PRIMARY KEY AUTOINCREMENT, printerip TEXT,
    printermac TEXT, printermodel TEXT, activePrinter INTEGER DEFAULT 0);
CREATE TABLE notification (id INTEGER PRIMARY KEY AUTOINCREMENT, local_sessionid TEXT,
    session_id TEXT);
CREATE TABLE resident_list (record_id INTEGER PRIMARY KEY AUTOINCREMENT, unit_id TEXT,
    contact_id TEXT, contact_name TEXT);
CREATE TABLE backup (record_id INTEGER PRIMARY KEY AUTOINCREMENT, aid TEXT, bid TEXT);
CREATE TABLE screenshot (record_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT,
    isUploaded TEXT);

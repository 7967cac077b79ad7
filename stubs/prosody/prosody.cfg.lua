-- Stands in for the XMPP server that the com.welvelix library talks to: Debian's prosody,
-- listening on loopback only, with in-band registration and plain login without TLS.
-- Data, pid and logs live under /tmp/capsule-prosody, so it runs as any user (root too).
-- Start it with stubs/prosody/start.

run_as_root = true
data_path = "/tmp/capsule-prosody"
certificates = "/tmp/capsule-prosody"
pidfile = "/tmp/capsule-prosody/prosody.pid"
log = {
	info = "/tmp/capsule-prosody/prosody.log";
	error = "/tmp/capsule-prosody/prosody.err";
}

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

-- Loopback only: no TLS, PLAIN login and registration over the plain stream.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_hashed"

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"carbons";
	"private";
	"vcard_legacy";
	"smacks";
	"ping";
	"register";
	"time";
	"version";
	"posix";
}
modules_disabled = { "s2s" }

VirtualHost "localhost"

Component "conference.localhost" "muc"

-- The XMPP server the service tests log in to (see README): 127.0.0.1:5222, no TLS, data in target/.
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
modules_enabled = { "roster", "saslauth", "posix" }
modules_disabled = { "s2s", "tls", "offline" }
data_path = "target/prosody"
pidfile = "prosody.pid"
VirtualHost "localhost"

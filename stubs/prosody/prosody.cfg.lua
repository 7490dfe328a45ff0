-- Stand-in XMPP server for local runs and tests of the chat app (Prosody 0.12 from Debian): the
-- virtual host chatportal.example, clients on 127.0.0.1:5223 with STARTTLS required (Smack 4.1
-- does not do direct TLS). One account per seeded user (stubs/server/seed.json: xmpp_id and
-- xmpp_pass), registered by stubs/start. Pid file, data, log and certificate are in stubs/run/.
-- Run: prosody --config "$PWD/stubs/prosody/prosody.cfg.lua" -F   (from the repository root)

-- stubs/run, found from this file's own path
local config_file = debug.getinfo(1, "S").source:gsub("^@", "")
if config_file:sub(1, 1) ~= "/" then config_file = os.getenv("PWD") .. "/" .. config_file end
local run = (config_file:gsub("/prosody/[^/]*$", "")) .. "/run"

run_as_root = true          -- CI containers run everything as root; keep root's access to stubs/run
pidfile = run .. "/prosody.pid"
data_path = run .. "/prosody"
log = { info = run .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5223 }
c2s_direct_tls_ports = {}
legacy_ssl_ports = {}
s2s_ports = {}
c2s_require_encryption = true
authentication = "internal_hashed"
allow_registration = false
storage = "internal"

modules_enabled = {
    "roster", "saslauth", "tls", "disco", "ping", "lastactivity", "private", "vcard",
    "smacks",   -- the app turns on Smack's stream management and resumption
}
modules_disabled = { "s2s", "s2s_auth_certs" }

certificates = run
ssl = {
    certificate = run .. "/cert.pem",
    key = run .. "/key.pem",
}

VirtualHost "chatportal.example"

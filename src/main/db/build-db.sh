#!/bin/sh
# Builds src/main/assets/fiszki.db from fiszki.sql with python3's sqlite3 module.
set -e
cd "$(dirname "$0")"
rm -f ../assets/fiszki.db
python3 - fiszki.sql ../assets/fiszki.db <<'PY'
import sqlite3, sys
db = sqlite3.connect(sys.argv[2])
db.executescript(open(sys.argv[1], encoding="utf-8").read())
db.execute("VACUUM")
db.close()
PY

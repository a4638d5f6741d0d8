#!/usr/bin/env bash
# Builds the bundled SQLite files from the SQL beside this script (needs sqlite3 and zip):
#   src/main/res/raw/lookup_db.zip          (entry lookup.db)
#   src/main/res/raw/overlay_bounds_db.zip  (entry overlay_bounds.db)
#   src/main/assets/databases/cities15000.db
set -euo pipefail
SQL=$(cd "$(dirname "$0")" && pwd)
MAIN=$(dirname "$SQL")
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT

sqlite3 "$T/lookup.db" < "$SQL/lookup_db.sql"
sqlite3 "$T/overlay_bounds.db" < "$SQL/overlay_bounds_db.sql"
(cd "$T" && sqlite3 cities15000.db < "$SQL/cities15000.sql")

mkdir -p "$MAIN/res/raw" "$MAIN/assets/databases"
rm -f "$MAIN/res/raw/lookup_db.zip" "$MAIN/res/raw/overlay_bounds_db.zip"
(cd "$T" && zip -q -X "$MAIN/res/raw/lookup_db.zip" lookup.db \
  && zip -q -X "$MAIN/res/raw/overlay_bounds_db.zip" overlay_bounds.db)
cp "$T/cities15000.db" "$MAIN/assets/databases/cities15000.db"

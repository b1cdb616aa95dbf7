#!/usr/bin/env bash
# Remakes the fixture dars from the samples in ../shared/daml-lf (needs protoc). Run from here.
set -euo pipefail
lf=../../../../shared/daml-lf
tmp=$(mktemp -d)
id() { python3 "$lf/mkdalf.py" "$lf/lf2_subset.proto" "$@" | awk '/package id/ {print $3}'; }
stdlib=$(id stdlib.txtpb "$tmp/daml-stdlib")
acme=$(id acme.txtpb acme-meta --dar acme-meta 1.0.0)
# Each sample also gets a field `shape: Shape` in Asset (string s, type t), so the variant is reachable.
for v in "2_1 35 18" "2_2 41 26"; do
  set -- $v
  s=$2 t=$3 v=$1
  sed -e "s/9e70a8b3510d617f8a136213f33d6a903a10ca0eeec76bb06ba55d1ed9680f69/$stdlib/" -e "s/4ded6b668cb3b64f7a88a30874cd41c75829f5e064b3fbbadf41ec7e8363354f/$acme/" \
    -e "/interned_strings.*# $((s - 1))\$/a interned_strings: \"shape\"" \
    -e "/interned_types.*# $((t - 1)) /a interned_types { con { tycon { module { package_id { self_package_id {} } module_name_interned_dname: 0 } name_interned_dname: 4 } } }" \
    -e "/field_interned_str: $((s - 1)) /a fields { field_interned_str: $s type { interned_type: $t } }" \
    "$lf/sample/demo_$v.payload.txtpb" > "$tmp/demo_$v.txtpb"
  id "$tmp/demo_$v.txtpb" "demo_$v" --dar demo-pkg 1.2.3 "$tmp/daml-stdlib.dalf" > /dev/null
done
rm -rf "$tmp" ./*.dalf ./*.bin ./*.archive.txtpb

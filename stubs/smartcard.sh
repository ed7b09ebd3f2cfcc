#!/usr/bin/env bash
# STAND-IN della smart card (non e' un dispositivo reale): crea nella cartella corrente
# smartcard/ con un token SoftHSM2 (etichetta "smartcard", PIN dato) e vi importa chiave e
# certificati di un PKCS#12 della CA stand-in, attraverso il provider di stubs/smartcard.security.
# Uso: bash stubs/smartcard.sh PIN [chiave.p12 [password]]   (default prove/firmatario.p12 1234)
# poi i programmi vanno avviati con SOFTHSM2_CONF=smartcard/softhsm2.conf (vedi README).
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
DIR=$PWD/smartcard
rm -rf "$DIR" && mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF=$DIR/softhsm2.conf
softhsm2-util --init-token --free --label smartcard --pin "$1" --so-pin "$1"
"${JAVA_HOME:+$JAVA_HOME/bin/}keytool" -importkeystore -noprompt -srckeystore "${2:-prove/firmatario.p12}" -srcstoretype PKCS12 \
	-srcstorepass "${3:-1234}" -destkeystore NONE -deststoretype PKCS11 -providerName SunPKCS11-smartcard \
	-deststorepass "$1" -J-Djava.security.properties="$STUBS/smartcard.security"

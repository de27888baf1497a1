#!/usr/bin/env bash
# Stand-in material for trying the program on this machine (not for production): makes, in the
# folder given, the certificates used with stubs/SefazDistribuicaoDFe.java, the stand-in for the
# SEFAZ NF-e Distribuicao DF-e service.
#   servidor.p12   key pair of the stand-in, for hom.nfe.fazenda.gov.br and www1.nfe.fazenda.gov.br
#   NFeCacertsAll  JKS trusting it (the program's config folder holds it)
#   empresa.p12    the company's A1 certificate, CN "EMPRESA TESTE:<CNPJ>", valid for ten years
#   expirado.p12   the same company, expired
#   clientes.jks   the stand-in's trust store of the company certificates
# Uso: bash stubs/gera-certificados.sh <pasta> [CNPJ] [senha]   (senha: 6 characters or more)
set -euo pipefail
pasta=$1; cnpj=${2:-11222333000181}; senha=${3:-senha123}
mkdir -p "$pasta"; cd "$pasta"
rm -f servidor.p12 servidor.cer NFeCacertsAll empresa.p12 empresa.cer expirado.p12 expirado.cer clientes.jks
kt() { local saida; saida=$(keytool -noprompt -storepass "$senha" -keypass "$senha" "$@" 2>&1) || { echo "$saida" >&2; return 1; }; }
kt -genkeypair -keystore servidor.p12 -storetype PKCS12 -alias servidor -keyalg RSA -keysize 2048 -validity 3650 \
   -dname "CN=nfe.fazenda.gov.br, O=Stand-in" -ext "SAN=dns:hom.nfe.fazenda.gov.br,dns:www1.nfe.fazenda.gov.br"
kt -exportcert -keystore servidor.p12 -alias servidor -file servidor.cer
kt -importcert -keystore NFeCacertsAll -storetype JKS -alias servidor -file servidor.cer
for nome in empresa expirado; do
	if [ "$nome" = empresa ]; then validade=(-validity 3650); else validade=(-startdate 2020/01/01 -validity 30); fi
	kt -genkeypair -keystore $nome.p12 -storetype PKCS12 -alias $nome -keyalg RSA -keysize 2048 "${validade[@]}" \
	   -dname "CN=EMPRESA TESTE:$cnpj, O=Stand-in"
	kt -exportcert -keystore $nome.p12 -alias $nome -file $nome.cer
	kt -importcert -keystore clientes.jks -storetype JKS -alias $nome -file $nome.cer
done
ls "$pasta"

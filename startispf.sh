#!/bin/sh
# Runs the driver REXX member named by $1 through the ISPF gateway's ISPZXML, found on PATH.
echo "$1" | ISPZXML

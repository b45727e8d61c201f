#!/bin/sh
# Stand-in for the serial card reader: sends one card number as the reader does, in hex and a line end,
# to the device the kiosk reads (by default the FIFO target/card-reader that the start makes).
# Usage: sh stubs/swipe.sh [HEX] [DEVICE]
printf '%s\r\n' "${1:-0070F0DE}" >> "${2:-target/card-reader}"

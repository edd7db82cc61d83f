#!/usr/bin/env bash
# Starts the suite in MicroEmulator's window, with the stand-ins of stubs/, the JSR-75 file
# system, BlueCove's emulated Bluetooth stack and the local servers the jobs need.
#   ./run.sh           the first phone: hosts the emulated radio and the local servers
#   ./run.sh --second  a second phone beside it (its own home), joined to the first one's radio
#   ./run.sh [--second] 001  starts the 001 MIDlet (MIDlet-2) itself: MicroEmulator's launcher
#                      reloads the suite before it reads the choice, so it always starts MIDlet-1
# Each phone keeps its record stores and files under run/<phone>/ (user.home of its JVM).
set -e
cd "$(dirname "$0")"
if [ ! -f target/cocktails.jad ] || [ ! -f target/classpath.txt ] || \
   [ -n "$(find pom.xml suite.jad 001_com 002_CocktailManager stubs -newer target/cocktails.jad -type f 2>/dev/null | head -1)" ]; then
  mvn -B -q package -DskipTests
fi
phone=first
radio="-Dbluecove.emu.rmiRegistry=true"
if [ "$1" = "--second" ]; then
  phone=second
  radio="-Dbluecove.emu.rmiRegistryHost=localhost"
fi
home="$PWD/run/$phone"
mkdir -p "$home/drive-a" "$home/.microemulator/filesystem/fs"
# the memory card's pictures of the 001 part's bundled cocktails (file:///fs/media/CocktailManager/)
mkdir -p "$home/.microemulator/filesystem/fs/media/CocktailManager"
cp stubs/media/*.jpg "$home/.microemulator/filesystem/fs/media/CocktailManager/"
midlet=("file://$PWD/target/cocktails.jad")
appcp=target/cocktails-stubs.jar
if [ "${@: -1}" = 001 ]; then
  midlet=(--propertiesjad target/cocktails.jad com.velrerix.cocktailmanager.CocktailManagerMIDlet)
  appcp=target/cocktails.jar:$appcp
fi
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
if [ "$phone" = first ]; then
  # the download server's stand-in: the pack files of stubs/packs (Packs.cfg points here)
  python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/packs >/dev/null 2>&1 &
  pids+=($!)
  # the update server's stand-in: the built jar and JAD (suite.jad's Cocktail-Jar-URL/-Jad-URL)
  python3 -m http.server 8766 --bind 127.0.0.1 --directory target >/dev/null 2>&1 &
  pids+=($!)
fi
# without a sound card, ALSA reads stubs/sound/.asoundrc: a silent device for the MIDI player
[ -e /dev/snd ] || export HOME="$PWD/stubs/sound"
# MicroEmulator loads javax.*, mms:// and btspp:// (org.microemu.cldc.<scheme>) through its own class loader, not
# the MIDlet's: the stand-ins' jar goes on -cp too, ahead of MicroEmulator's own (its Manager has
# no camera). Sent MMS land in run/<phone>/outbox.
java -Duser.home="$home" -Dsiemens.drive="$home/drive-a" -Dbluecove.stack=emulator $radio \
  -Dmms.outbox="$home/outbox" -cp "target/cocktails-stubs.jar:$(cat target/classpath.txt)" \
  org.microemu.app.Main --device org.microemu.device.j2se.SafeRepaintDevice --appclasspath "$appcp" \
  --impl org.microemu.cldc.file.FileSystem "${midlet[@]}"

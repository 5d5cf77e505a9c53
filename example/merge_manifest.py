#!/usr/bin/env python3
"""Merges the SDK's manifest into the example game's manifest, as the game's Android build would:
the SDK's permissions and <application> children are added to the game's. Prints the result."""
import re
import sys

sdk = open(sys.argv[1], encoding="utf-8").read()
game = open(sys.argv[2], encoding="utf-8").read()
perms = "".join(m + "\n" for m in re.findall(r"^\s*<uses-permission[^>]*/>", sdk, re.M))
app = re.search(r"<application[^>]*?(?:/>|>(.*?)</application>)", sdk, re.S)
children = (app.group(1) or "") if app else ""
game = re.sub(r"(\s*<application)", "\n" + perms.rstrip("\n") + r"\1", game, count=1)
game = game.replace("</application>", children + "</application>", 1)
sys.stdout.write(game)

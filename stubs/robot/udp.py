"""(being written)"""


def announce(robot):
    pass

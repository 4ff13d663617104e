"""(being written)"""


def serve(robot):
    pass

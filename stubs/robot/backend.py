"""(being written)"""


async def start(robot):
    pass
